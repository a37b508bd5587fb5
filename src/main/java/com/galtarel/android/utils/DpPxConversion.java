package com.galtarel.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DpPxConversion {

    /** Density-independent pixels to screen pixels (1 dp is 1 px at 160 dpi). */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
