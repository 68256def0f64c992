/*
 * Stand-in for Google Play services' vision Face: a found face's position and size in the frame.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    Face(PointF position, float width, float height) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
