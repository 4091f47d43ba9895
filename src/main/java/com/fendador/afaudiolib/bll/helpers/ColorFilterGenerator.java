package com.fendador.afaudiolib.bll.helpers;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

import androidx.annotation.ColorInt;

/**
 * Builds a ColorFilter that turns one colour into another: ColorFilterGenerator.from(a).to(b)
 */
public final class ColorFilterGenerator {

    private final int mFromColor;

    private ColorFilterGenerator(@ColorInt int fromColor) {
        mFromColor = fromColor;
    }

    public static ColorFilterGenerator from(@ColorInt int fromColor) {
        return new ColorFilterGenerator(fromColor);
    }

    /**
     * Each colour channel is scaled by to/from, or set to the target where the source has none;
     * alpha is kept.
     */
    public ColorFilter to(@ColorInt int toColor) {
        float[] matrix = new float[20];
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            int from = (mFromColor >> shift) & 0xff;
            int to = (toColor >> shift) & 0xff;
            if (from > 0) {
                matrix[i * 6] = (float) to / from;
            } else {
                matrix[i * 5 + 4] = to;
            }
        }
        matrix[18] = 1;
        return new ColorMatrixColorFilter(matrix);
    }
}
