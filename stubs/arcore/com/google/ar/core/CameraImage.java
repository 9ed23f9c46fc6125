// Stand-in for ARCore, which is not available here: only what ARCoreCameraController calls,
// plus the controls a run uses to drive it.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A planar YUV_420_888 image (pixel stride 1) with a pattern shifted by the frame number:
 * Y = x + y + shift, U = x + shift, V = y + shift (mod 256; U and V at half resolution).
 */
class CameraImage extends Image {

    private final int width;
    private final int height;
    private final long timestamp;
    private final Image.Plane[] planes;

    CameraImage(int width, int height, long timestamp, int shift) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * chromaHeight];
        byte[] v = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = (byte) (col + row + shift);
                if (row < chromaHeight && col < chromaWidth) {
                    u[row * chromaWidth + col] = (byte) (col + shift);
                    v[row * chromaWidth + col] = (byte) (row + shift);
                }
            }
        }
        planes = new Image.Plane[] {new YuvPlane(y, width), new YuvPlane(u, chromaWidth), new YuvPlane(v, chromaWidth)};
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Image.Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }

    private static class YuvPlane extends Image.Plane {

        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
