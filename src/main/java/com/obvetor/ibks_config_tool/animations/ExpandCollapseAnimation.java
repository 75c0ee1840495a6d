package com.obvetor.ibks_config_tool.animations;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from 0 to its wrap_content height (type 0) or shrinks it to 0 and hides it
 * (type 1). The target height is the one stored by setHeightForWrapContent.
 */
public class ExpandCollapseAnimation extends Animation {

    private static final int EXPAND = 0;
    private static final int COLLAPSE = 1;

    private View mAnimatedView;
    private int mEndHeight;
    private int mType;
    private ViewGroup.LayoutParams mLayoutParams;

    public ExpandCollapseAnimation(View view, int duration, int type) {
        setDuration(duration);
        mAnimatedView = view;
        Object tag = view.getTag();
        mEndHeight = tag != null ? (Integer) tag : view.getMeasuredHeight();
        mLayoutParams = view.getLayoutParams();
        mType = type;
        if (mType == EXPAND) {
            mLayoutParams.height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
        } else {
            mLayoutParams.height = mEndHeight;
        }
        mAnimatedView.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                mLayoutParams.height = (int) (mEndHeight * interpolatedTime);
            } else {
                mLayoutParams.height = mEndHeight - (int) (mEndHeight * interpolatedTime);
            }
        } else {
            // Back to wrap_content, so later content changes still resize the view.
            mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (mType == COLLAPSE) {
                mAnimatedView.setVisibility(View.GONE);
            }
        }
        mAnimatedView.requestLayout();
    }

    /**
     * Measures the wrap_content height of view for the screen width and keeps it in the view's
     * tag, where the constructor reads it.
     */
    public static void setHeightForWrapContent(Activity activity, View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.setTag(view.getMeasuredHeight());
    }
}
