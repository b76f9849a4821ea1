package com.jalreno.carinsurance;

/**
 * The attribute sets the app's custom views read.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** fitMode (0), heightRatio (1), parentId (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
