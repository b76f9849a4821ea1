/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable, a 2:1 ratio, and
 * checks the size each fit mode gives. Padding is included in some cases. Other cases give
 * parentId and widthRatio, so the width may be capped by a named ancestor.
 */
package com.jalreno.carinsurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * fitMode is passed as its flag string, such as "width|height". parentId and widthRatio are
     * only ever added together, always naming the recycler id.
     */
    private static AspectRatioImageView view(String fitMode, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.parentId, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Width is exact and height only a maximum, so the height follows from the width: 300 wide
     * gives 150 high.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsWidthHeightOrBothKeepingTheAspectRatio() {
        AspectRatioImageView width = view("width", null);
        measure(width, 300, 1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null);
        // Here the height is exact at 120 and the width a maximum, so the width follows at 2 × 120
        // = 240, under the 1000 limit.
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        assertEquals(240, height.getMeasuredWidth());
        assertEquals(120, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null);
        both.setPadding(5, 5, 5, 5);
        // Padding leaves 300 by 120 inside. The height limit wins: 120 high needs 240 wide, and 10
        // of padding makes 250 by 130.
        measure(both, 310, 130);
        assertEquals(250, both.getMeasuredWidth());
        assertEquals(130, both.getMeasuredHeight());
    }

    @Test
    public void capsTheSizeByTheNamedAncestorAndRatio() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView capped = view("width", "0.5");
        capped.setPadding(10, 0, 10, 0);
        ancestor.addView(capped);
        measure(capped, 1000, 1000);
        // 400 * 0.5 - 20 of padding leaves 180 for the drawable: 90 high.
        assertEquals(90, capped.getMeasuredHeight());

        AspectRatioImageView ratioOne = view("width", "1");
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(ratioOne);
        ((FrameLayout) ratioOne.getParent()).setId(R.id.recycler);
        measure(ratioOne, 1000, 1000);
        // With ratio 1 the result equals the uncapped one: 1000 wide gives 500 high.
        assertEquals(500, ratioOne.getMeasuredHeight());

        // no ancestor carries the id: the walk stops at the window's root
        AspectRatioImageView unmatched = view("width", "0.5");
        Robolectric.setupActivity(Activity.class).setContentView(unmatched);
        measure(unmatched, 1000, 1000);
        // Without a matching ancestor no cap applies: 1000 wide gives 500 high.
        assertEquals(500, unmatched.getMeasuredHeight());
    }
}
