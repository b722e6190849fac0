/*
 * Shows a fixed tips layout with a back button that closes it, and drops its Context reference
 * once it is detached from the window.
 */
package com.peldevo.dslink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peldevo.dslink.R;

public class TipsDialog extends Dialog {

    /**
     * Set only by the single-argument constructor; the other constructors leave it null.
     */
    Context mContext;

    public TipsDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public TipsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected TipsDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips);

        ImageView ivBack = findViewById(R.id.iv_back);
        // Tapping the back button is one way to close the dialog; the others are the standard back
        // key and cancel.
        ivBack.setOnClickListener(view -> dismiss());

    }

    @Override
    protected void onStart() {

        super.onStart();
        Window dialogWindow = getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing the field means the dialog no longer holds the Context once its window is gone.
        mContext=null;
        super.onDetachedFromWindow();
    }
}
