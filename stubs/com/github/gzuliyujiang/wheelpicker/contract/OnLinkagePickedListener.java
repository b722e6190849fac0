// Stand-in for AndroidPicker's wheelpicker: receives the items picked in a linkage picker.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnLinkagePickedListener {
    /** third is null when the provider has no third level. */
    void onLinkagePicked(Object first, Object second, Object third);
}
