/*
 * Sizes an image view so that its drawable keeps its aspect ratio. The constructor reads the fit
 * mode, the ancestor id and the ratios once into final fields. onMeasure takes the spec sizes less
 * padding and may cap them by a named ancestor's size. It then turns the drawable's intrinsic size
 * into exact specs for the chosen fit mode, and hands any case it cannot size back to ImageView's
 * own measuring.
 */
package com.jalreno.carinsurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can fit its width and/or its height to the available
 * space while keeping the drawable's aspect ratio.
 *
 * An ancestor view id can also be given, together with a width ratio and
 * a height ratio, so that the available size is capped at the ancestor's
 * size times these ratios, less this view's padding.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;

    /**
     * -1 means that no ancestor id was given.
     */
    private final int parentId;
    /**
     * Both ratios default to 1, and the ancestor walk runs only when at least one of them differs
     * from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a bit set: 0x01 fits the width and 0x02 the height, so 3 sets both and 0, the
        // default, sets neither.
        fitWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 1;
        fitHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 2;
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray goes back to its pool only after every attribute has been read, and it
        // must not be read afterwards.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
        final int horizSpacing = getPaddingLeft() + getPaddingRight();
        final int vertSpacing = getPaddingTop() + getPaddingBottom();

        // Only the spec size is used and its mode is not checked, so even an UNSPECIFIED spec
        // gives its size minus padding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizSpacing;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vertSpacing;

        if(parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View ancestor = (View)this.getParent();

            // Walks up from the direct parent and stops at the first ancestor whose id matches;
            // the break ends the walk there even when that ancestor has no layout params.
            while(ancestor != null) {
                if(ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();

                    if(layoutParams != null) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, and that is 0 before it has been measured.
                        double ancestorWidth = layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth();
                        double widthCap = ancestorWidth * widthRatio - horizSpacing;
                        double heightCap;

                        if( layoutParams.height > 0 )
                            heightCap = layoutParams.height * heightRatio - vertSpacing;
                        else {
                            double ancestorHeight = ancestor.getMeasuredHeight();

                            heightCap = ancestorHeight * heightRatio - vertSpacing;
                        }

                        // A cap only lowers the available size, and a cap of zero or less is
                        // ignored. Example: a 1000 px ancestor with width ratio 0.5 and 20 px of
                        // padding gives 480, so 700 px available drops to 480.
                        if( widthCap > 0 && availableWidth > widthCap )
                            availableWidth = widthCap;

                        if( heightCap > 0 && availableHeight > heightCap)
                            availableHeight = heightCap;
                    }
                    break;
                }
                // The root's parent is not a View, and the walk ends there.
                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        if( drawable != null ) {
            if(fitWidth && fitHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to normal
                // measuring.
                if(drawableWidth > 0 && drawableHeight > 0) {
                    double scaleX = availableWidth / drawableWidth;
                    double scaleY = availableHeight / drawableHeight;

                    // When padding exceeds the spec size, the available size is negative; the
                    // absolute value keeps the scale positive.
                    scaleX = Math.abs(scaleX);
                    scaleY = Math.abs(scaleY);

                    // The smaller scale fits the image inside both bounds. Example: a 200x100
                    // drawable in 400x300 gives scales 2 and 3, so the factor is 2 and the exact
                    // size is 400x200 plus padding.
                    double scaleFactor = Math.min(scaleX, scaleY);

                    int newWidth = (int)(drawableWidth * scaleFactor + 0.5) + horizSpacing;
                    int newHeight = (int)(drawableHeight * scaleFactor + 0.5) + vertSpacing;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if(fitWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if(drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The height follows the available, possibly capped, width, while the width
                    // keeps the parent's spec. Example: a 300x150 drawable with 600 px available
                    // gets a height of 300 plus vertical padding.
                    double newHeight = drawableHeight * availableWidth / drawableWidth;

                    int newHeightInt = (int) (newHeight + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeightInt + vertSpacing, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if(fitHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if(drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirrors the width case: the width follows the available height, and the
                    // height keeps the parent's spec.
                    double newWidth = drawableWidth * availableHeight / drawableHeight;

                    int newWidthInt = (int)(newWidth + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidthInt + horizSpacing, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
