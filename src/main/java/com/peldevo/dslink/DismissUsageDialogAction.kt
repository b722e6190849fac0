/*
 * Dialog callback whose only action is dismissing the given MaterialDialog.
 */
package com.peldevo.dslink

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissUsageDialogAction : (MaterialDialog) -> Unit {
    override fun invoke(md: MaterialDialog) = md.dismiss()
}
