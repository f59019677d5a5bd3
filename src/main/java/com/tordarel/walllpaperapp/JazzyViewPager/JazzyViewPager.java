package com.tordarel.walllpaperapp.JazzyViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates the two pages of a scroll with a transition effect. The adapter hands
 * it each page object by position, so it can find the page views while they move.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Accordion
    }

    private TransitionEffect mEffect;
    private final HashMap<Integer, Object> mObjs = new HashMap<>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        mEffect = effect;
    }

    public void setObjectForPosition(Object obj, int position) {
        mObjs.put(position, obj);
    }

    /** The child view that belongs to the page object kept for this position, if any. */
    private View findViewFromObject(int position) {
        Object obj = mObjs.get(position);
        if (obj == null || getAdapter() == null)
            return null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getAdapter().isViewFromObject(child, obj))
                return child;
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mEffect == TransitionEffect.Accordion && positionOffset > 0) {
            // Both pages scale about their shared edge: the leaving one folds away, the coming
            // one unfolds.
            View left = findViewFromObject(position);
            View right = findViewFromObject(position + 1);
            if (left != null) {
                left.setPivotX(left.getMeasuredWidth());
                left.setScaleX(1 - positionOffset);
            }
            if (right != null) {
                right.setPivotX(0);
                right.setScaleX(positionOffset);
            }
        } else {
            // The scroll has settled on a page: every page is shown whole again.
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setScaleX(1);
        }
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
}
