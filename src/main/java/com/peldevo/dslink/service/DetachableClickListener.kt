/*
 * Wraps a dialog click listener so the wrapped listener can be let go once the dialog's window
 * detaches. Clicks are passed to the delegate while it is held. After clearOnDetach has run and
 * the decor view leaves its window, the reference becomes null and later clicks do nothing.
 */
package com.peldevo.dslink.service

import android.content.DialogInterface
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog

class DetachableClickListener(
    delegate: DialogInterface.OnClickListener?
): DialogInterface.OnClickListener
{
    companion object
    {
        fun wrap(delegate: DialogInterface.OnClickListener?)
        : DetachableClickListener
        {
            return DetachableClickListener(delegate)
        }
    }

    private var delegateOrNull: DialogInterface.OnClickListener? = delegate

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    )
    {
        delegateOrNull?.onClick(dialog, which)
    }

    fun clearOnDetach(dialog: AlertDialog)
    {
        // If the dialog has no window or decor view yet, nothing is registered and the delegate is
        // kept.
        dialog.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(object: ViewTreeObserver.OnWindowAttachListener
        {
            override fun onWindowAttached() {}

            override fun onWindowDetached()
            {
                dialog.window?.decorView?.viewTreeObserver?.removeOnWindowAttachListener(this)
                delegateOrNull = null
            }
        })
    }
}
