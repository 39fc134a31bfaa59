package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation class that changes the zoom of a MozzoMagView object and brings
 * its shift back to zero, while gradually changing the value of flipAlpha,
 * currentZoom, shiftX, shiftY, which leads to a flipping effect.
 */
public class MozzoAlphaAnimation extends Animation {

    private MozzoMagView magView;
    private float zoomFrom;
    private float zoomTo;
    private float org_shiftX;
    private float org_shiftY;

    /**
     * Create a new zoom animation from zoomFrom to zoomTo.
     *
     * @param magView The mag view to which this animation will be applied.
     * @param zoomFrom The zoom factor to start from.
     * @param zoomTo The zoom factor to end at.
     */
    public MozzoAlphaAnimation(MozzoMagView magView, float zoomFrom, float zoomTo) {
        this.magView = magView;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        // The starting shift is captured once here, so the shift eases linearly from this value to
        // zero; creating the animation earlier than it starts would ease from a stale shift.
        this.org_shiftX = magView.shiftX;
        this.org_shiftY = magView.shiftY;
    }

    /**
     * Applies the animation transformation.
     *
     * @param interpolatedTime The interpolated time value, within the range [0,
     * 1].
     * @param t The transformation object to fill.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation, e.g. zoomFrom 1, zoomTo 3 at time 0.5 gives 2.
        float newZoom = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;

        //Modify alpha
        magView.flipAlpha = (int) (255f * interpolatedTime);

        //Modify Zoom
        magView.currentZoom = newZoom;

        //Modify Shift
        magView.shiftX = org_shiftX - org_shiftX * interpolatedTime;
        magView.shiftY = org_shiftY - org_shiftY * interpolatedTime;

        //Filtering
        if (interpolatedTime < 0.9f) {
            magView.filteringOn = false;
        } else {
            magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
        }

        // Dimensions must be recomputed from the new zoom and shift before the layout request.
        magView.computeDimension(magView.parentWidth, magView.parentHeight);
        magView.requestLayout();
    }
}
