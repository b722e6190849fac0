/*
 * Asks the user to choose an edition, first showing an agreement dialog as soon as the screen
 * opens. Choosing either row saves "edition" through SpUtils (0 for clY, 1 for clW) and closes the
 * screen. Declining the agreement kills the process.
 */
package com.peldevo.dslink

import android.os.Bundle
import android.os.Process
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldevo.dslink.utils_1.SpUtils

/**
 * 版本切换页面
 */
class SwitchEditionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_edition)

        showDialog()

        findViewById<ConstraintLayout>(R.id.clY).setOnClickListener {

            SpUtils.putInt(this, "edition", 0)
            finish()
        }
        findViewById<ConstraintLayout>(R.id.clW).setOnClickListener {

            SpUtils.putInt(this, "edition", 1)
            finish()
        }
    }

    private fun showDialog() {
        val dialogContentView: View? =
            View.inflate(this, R.layout.agreement, null)
        val tvText: TextView? =
            dialogContentView?.findViewById(R.id.tvText)
        // The movement method makes any links in the agreement text clickable.
        tvText?.movementMethod = LinkMovementMethod.getInstance()
        tvText?.setText(R.string.link_string)

        AlertDialog.Builder(this).apply {
            setTitle(R.string.tips)
            setView(dialogContentView)
            setNegativeButton(R.string.disagree_and_exit) { dialog, _ ->
                dialog.dismiss()
                // Killing the process right after dismissing ends the app without returning to an
                // earlier screen.
                Process.killProcess(Process.myPid())
            }
            setPositiveButton(R.string.agree) { dialog, _ ->
                dialog.dismiss()
            }
        }.show()

    }

    /**
     * The empty override makes the back button do nothing on this screen.
     */
    override fun onBackPressed() {}
}
