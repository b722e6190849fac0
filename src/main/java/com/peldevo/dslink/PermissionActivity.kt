/*
 * Shows the activity_permission_set layout with two actions: ivHome finishes the screen, and
 * btBackgroundRunDetail opens the maker-specific background-run dialog from a new WhiteListUtils
 * on each tap.
 */
package com.peldevo.dslink

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.peldevo.dslink.utils_1.WhiteListUtils

/**
 * 权限设置页面
 */
class PermissionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_set)

        findViewById<ImageView>(R.id.ivHome).setOnClickListener { finish() }
        findViewById<Button>(R.id.btBackgroundRunDetail).setOnClickListener {
            WhiteListUtils().openWhiteListDialog(this)
        }
    }
}
