/*
 * Animates a view's layout height in a straight line between two values. setParams must store both
 * ends before the animation starts. Each frame then writes the interpolated height into the view's
 * layout params and asks for a new layout.
 */
package com.garledor.NativeMapView;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Animation that changes the layout height of the view from startHeight to endHeight
public class MapResizeAnimation extends Animation {

    private final View view;
    private int startHeight;
    private int endHeight;

    public MapResizeAnimation(View view) {
        this.view = view;
    }

    public void setParams(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 100 to 300, an interpolatedTime of 0.5 gives 100 + 200 * 0.5 = 200; the int cast
        // truncates any fraction.
        view.getLayoutParams().height = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
