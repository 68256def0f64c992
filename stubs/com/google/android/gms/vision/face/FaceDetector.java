/*
 * Stand-in for Google Play services' vision FaceDetector, which is not served and needs the Play
 * services app on a device. It finds no real faces: it reports at most one, the bounding box of the
 * frame's bright pixels (unsigned value 128 or more), and none when there is no such pixel.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public class FaceDetector {

    public SparseArray<Face> detect(Frame frame) {
        ByteBuffer data = frame.getGrayscaleImageData();
        int width = frame.getWidth();
        int minX = width, minY = frame.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                if ((data.get(y * width + x) & 0xFF) >= 128) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        if (maxX >= 0) {
            faces.append(0, new Face(new PointF(minX, minY), maxX - minX + 1, maxY - minY + 1));
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
