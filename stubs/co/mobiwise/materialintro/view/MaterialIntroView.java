// Stand-in for MaterialIntroView: shows a one-time intro overlay on a view, handing the drawing to TapTargetView.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

/**
 * Builds a one-time intro overlay. show() waits the delay on the main looper. It then skips a
 * usage id already stored in the "material_intro" preferences, or an activity that is finishing.
 * Otherwise it shows a TapTargetView, sizing the radius from the focus type, and stores the id.
 */
public class MaterialIntroView {

    public static class Builder {
        private final Activity activity;
        private Focus focus = Focus.NORMAL;
        private int delayMillis;
        private boolean click;
        private CharSequence infoText = "";
        private View target;
        private String usageId;

        public Builder(Activity activity) { this.activity = activity; }

        // TapTargetView always animates, draws no icon and centres the circle on the target.
        public Builder enableDotAnimation(boolean on) { return this; }
        public Builder enableIcon(boolean on) { return this; }
        public Builder enableFadeAnimation(boolean on) { return this; }
        public Builder setFocusGravity(FocusGravity g) { return this; }
        public Builder setFocusType(Focus f) { focus = f; return this; }
        public Builder setDelayMillis(int ms) { delayMillis = ms; return this; }
        public Builder performClick(boolean on) { click = on; return this; }
        public Builder setInfoText(CharSequence text) { infoText = text; return this; }
        public Builder setTarget(View view) { target = view; return this; }
        public Builder setUsageId(String id) { usageId = id; return this; }

        /** After the delay, shows the overlay unless this usage id was shown before. */
        public void show() {
            SharedPreferences prefs = activity.getSharedPreferences("material_intro", Activity.MODE_PRIVATE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (activity.isFinishing() || prefs.getBoolean(usageId, false)) return;
                TapTargetView.showFor(activity, tapTarget(), new TapTargetView.Listener() {
                    @Override public void onTargetClick(TapTargetView view) {
                        view.dismiss(true);
                        if (click) target.performClick();
                    }
                });
                prefs.edit().putBoolean(usageId, true).apply();
            }, delayMillis);
        }

        private TapTarget tapTarget() {
            TapTarget t = TapTarget.forView(target, infoText);
            int w = target.getWidth(), h = target.getHeight();
            float density = activity.getResources().getDisplayMetrics().density;
            int side = focus == Focus.MINIMUM ? Math.min(w, h) : focus == Focus.ALL ? Math.max(w, h) : 0;
            if (side > 0) t.targetRadius((int) (side / 2 / density));
            return t;
        }
    }
}
