package com.cyrebex.custom.introview;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page at their own speed while the pager scrolls. An effect of
 * PARALLAX_EFFECT_DEFAULT leaves that direction (entering or leaving) alone.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private final List<ParallaxTransformInformation> viewsToParallax = new ArrayList<>();

    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation viewInfo) {
        viewsToParallax.add(viewInfo);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) return;
        int pageWidth = page.getWidth();
        for (ParallaxTransformInformation info : viewsToParallax) {
            View view = page.findViewById(info.resource);
            if (view == null) continue;
            if (position > 0 && info.parallaxEnterEffect != ParallaxTransformInformation.PARALLAX_EFFECT_DEFAULT) {
                view.setTranslationX(pageWidth / info.parallaxEnterEffect * position);
            } else if (position < 0 && info.parallaxExitEffect != ParallaxTransformInformation.PARALLAX_EFFECT_DEFAULT) {
                view.setTranslationX(pageWidth / info.parallaxExitEffect * position);
            } else {
                view.setTranslationX(0);
            }
        }
    }

    /** A view (by id) and how strongly it moves when its page enters and leaves. */
    public static class ParallaxTransformInformation {
        public static final float PARALLAX_EFFECT_DEFAULT = -101.1986f;

        final int resource;
        final float parallaxEnterEffect;
        final float parallaxExitEffect;

        public ParallaxTransformInformation(int resource, float parallaxEnterEffect, float parallaxExitEffect) {
            this.resource = resource;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }
}
