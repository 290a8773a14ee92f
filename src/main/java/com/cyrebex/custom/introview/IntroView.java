/*
 * A swipeable intro pager that slows its page-change animation and collects styling from XML
 * attributes into a Bundle for its pages. On construction it uses reflection to swap the
 * ViewPager's private scroller for a ScrollerCustomDuration, then reads the duration factor and
 * the title and text padding, colour, size and scale type attributes. init must be called
 * afterwards to hand that Bundle, the titles, texts and drawable ids to AdapterPageSection and to
 * install a parallax page transformer.
 */
package com.cyrebex.custom.introview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cyrebex.R;

import java.lang.reflect.Field;

public class IntroView extends ViewPager {

    /**
     * Default multiplier for scroll durations when the layout gives none; with 4, a 250 ms page
     * scroll runs for 1000 ms.
     */
    private static final int DURATION_FACTOR = 4;
    private static final int DELAY_MILLIS = 6000;
    private int durationFactor = DURATION_FACTOR;
    /**
     * Styling values keyed by attribute name; stays null when the view is built without attributes
     * or in edit mode, and init passes it on as is.
     */
    private Bundle mBundle;
    private AdapterPageSection mAdapterPageSection;

    public IntroView(Context context) {
        super(context);
        postInitViewPager(context, null);
    }

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager(context, attrs);
    }

    private void postInitViewPager(Context context, AttributeSet set) {
        // In the layout editor nothing is reflected or read, so mBundle stays null and the stock
        // scroller stays in place.
        if (isInEditMode())
            return;

        ScrollerCustomDuration scrollerCustomDuration = null;
        try {
            // Replace the pager's private scroller so the scroll duration can be scaled
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            // The pager's static interpolator is read with a null receiver and reused, so only the
            // timing changes, not the easing curve.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            scrollerCustomDuration = new ScrollerCustomDuration(
                    getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, scrollerCustomDuration);
        } catch (Exception e) {
            // On failure the pager keeps its own scroller and animates at normal speed.
            e.printStackTrace();
        }

        try {
            if (set != null) {
                TypedArray array = context.obtainStyledAttributes(set, R.styleable.IntroView);
                durationFactor = array.getInteger(10, DURATION_FACTOR);
                mBundle = new Bundle();
                mBundle.putFloat("attr_title_padding_top", array.getDimension(7, 50));
                mBundle.putFloat("attr_title_padding_bottom", array.getDimension(4, 0));
                mBundle.putFloat("attr_title_padding_left", array.getDimension(5, 0));
                mBundle.putFloat("attr_title_padding_right", array.getDimension(6, 0));
                mBundle.putFloat("attr_text_padding_top", array.getDimension(3, 0));
                mBundle.putFloat("attr_text_padding_bottom", array.getDimension(0, 0));
                mBundle.putFloat("attr_text_padding_left", array.getDimension(1, 0));
                mBundle.putFloat("attr_text_padding_right", array.getDimension(2, 0));

                mBundle.putParcelable("attr_title_color", array.getColorStateList(13));
                mBundle.putParcelable("attr_text_color", array.getColorStateList(11));

                mBundle.putFloat("attr_title_size", array.getDimension(14, 32));
                mBundle.putFloat("attr_text_size", array.getDimension(12, 17));

                mBundle.putInt("attr_scale_type", array.getInt(8,0));

                array.recycle();
            }
            // The factor is applied only after the attributes are read, and only if a replacement
            // scroller was built.
            if (scrollerCustomDuration != null)
                scrollerCustomDuration.setScrollDurationFactor(durationFactor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(FragmentManager FM, String[] titles, String[] texts, int... drawablesId) {
        mAdapterPageSection = new AdapterPageSection(FM, mBundle, titles, texts, drawablesId);
        setAdapter(mAdapterPageSection);
        // false keeps the normal drawing order of pages; each entry ties a view id in a page
        // layout to the values it is moved by during a swipe.
        setPageTransformer(false, new ParallaxPageTransformer()
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.page_title, -0.65f, -101.1986f))
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.page_text, -1.85f, -101.1986f))
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.page_image, 2f, 2f)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
