/*
 * Full-width dialog anchored to the bottom of the screen that closes on an outside touch. 100 ms
 * after it is created, a timer toggles the soft keyboard.
 */
package com.peldevo.dslink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peldevo.dslink.R;

import java.util.Timer;
import java.util.TimerTask;

public class CleanTimerDialog extends Dialog {


    public CleanTimerDialog(@NonNull Context context) {
        super(context);
    }

    public CleanTimerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CleanTimerDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_clean_timer);
        // A touch outside the 200-pixel strip cancels the dialog.
        setCanceledOnTouchOutside(true);


        Window window=getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        // Set in pixels, not dp, so the strip's physical height depends on screen density.
        params.height=200;
        window.setAttributes(params);

        // A one-shot Timer whose task runs on the timer's own background thread, not the main
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getContext() is the dialog's Context, which is used to reach the input method
                // service.
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                //显示或者关闭系统键盘
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // Cancelling inside the only task ends the timer's thread once the keyboard has
                // been toggled.
                timer.cancel();
            }
        }, 100);

    }


    @Override
    protected void onStart() {

        super.onStart();
        Window dialogWindow = getWindow();
        // A transparent window background shows only the layout's own background.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }
}
