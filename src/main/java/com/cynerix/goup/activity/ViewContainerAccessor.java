/*
 * Lets the Universal Tween Engine animate a ViewContainer's position. getValues reads the current
 * x and y into the engine's array and returns how many values it wrote. setValues writes the
 * interpolated values back onto the container.
 */
package com.cynerix.goup.activity;

import aurelienribon.tweenengine.TweenAccessor;

public class ViewContainerAccessor implements TweenAccessor<ViewContainer> {
    /**
     * Tween type ids. POSITION_XY uses two array slots, x and then y; the others use one slot.
     */
    public static final int POSITION_XY = 3;
    public static final int POSITION_X = 1;
    public static final int POSITION_Y = 2;

    @Override
    public int getValues(ViewContainer target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION_XY:
                returnValues[0] = target.getX();
                returnValues[1] = target.getY();
                return 2;

            case POSITION_X:
                returnValues[0] = target.getX();
                return 1;

            case POSITION_Y:
                returnValues[0] = target.getY();
                return 1;

            default:
                // Unknown tween types report -1 values.
                return -1;
        }
    }

    @Override
    public void setValues(ViewContainer target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION_XY:
                target.setX(newValues[0]);
                target.setY(newValues[1]);
                break;

            case POSITION_X:
                target.setX(newValues[0]);
                break;

            case POSITION_Y:
                target.setY(newValues[0]);
                break;

            // Unknown tween types leave the container unchanged.
            default:
                break;
        }
    }
}
