// Stand-in for AndroidPicker's wheelpicker: a dialog of NumberPickers, one per level, each refilled from the level before.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.github.gzuliyujiang.wheelpicker.contract.LinkageProvider;
import com.github.gzuliyujiang.wheelpicker.contract.OnLinkagePickedListener;

import java.util.List;

/**
 * show() lays two or three wheels in a row and fills the first from the provider. It refills the
 * later levels whenever the first or second wheel changes. The items of each level are kept in
 * data, so OK can pass the picked items to the listener, with null for a hidden or empty level.
 */
public class LinkagePicker {
    private final Activity activity;
    private LinkageProvider provider;
    private OnLinkagePickedListener listener;
    private final List<?>[] data = new List<?>[3];

    public LinkagePicker(Activity activity) { this.activity = activity; }

    public void setData(LinkageProvider provider) { this.provider = provider; }

    public void setOnLinkagePickedListener(OnLinkagePickedListener listener) { this.listener = listener; }

    public void show() {
        LinearLayout row = new LinearLayout(activity);
        NumberPicker first = wheel(row), second = wheel(row);
        NumberPicker third = provider.thirdLevelVisible() ? wheel(row) : null;
        NumberPicker.OnValueChangeListener refill = (picker, oldValue, newValue) -> {
            if (picker == first) fill(second, 1, provider.linkageSecondData(newValue));
            if (third != null) fill(third, 2, provider.linkageThirdData(first.getValue(), second.getValue()));
        };
        fill(first, 0, provider.provideFirstData());
        refill.onValueChange(first, 0, 0);
        first.setOnValueChangedListener(refill);
        second.setOnValueChangedListener(refill);
        new AlertDialog.Builder(activity)
                .setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onLinkagePicked(item(first, 0), item(second, 1), item(third, 2));
                })
                .show();
    }

    private NumberPicker wheel(LinearLayout row) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void fill(NumberPicker picker, int level, List<?> items) {
        data[level] = items;
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(items.get(i));
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(Math.max(labels.length - 1, 0));
        picker.setDisplayedValues(labels.length == 0 ? null : labels);
    }

    private Object item(NumberPicker picker, int level) {
        if (picker == null || data[level].isEmpty()) return null;
        return data[level].get(picker.getValue());
    }
}
