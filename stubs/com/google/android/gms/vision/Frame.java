/*
 * Stand-in for Google Play services' vision Frame, which is not served and needs the Play services
 * app on a device. It carries the image data that FaceDetector reads.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer mData;
    private int mWidth;
    private int mHeight;

    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mWidth = width;
            mFrame.mHeight = height;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
