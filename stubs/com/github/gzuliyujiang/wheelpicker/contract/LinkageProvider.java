// Stand-in for AndroidPicker's wheelpicker: the items of each level of a linkage picker.
package com.github.gzuliyujiang.wheelpicker.contract;

import java.util.List;

public interface LinkageProvider {
    List<?> provideFirstData();
    List<?> linkageSecondData(int firstIndex);
    List<?> linkageThirdData(int firstIndex, int secondIndex);
    boolean thirdLevelVisible();
}
