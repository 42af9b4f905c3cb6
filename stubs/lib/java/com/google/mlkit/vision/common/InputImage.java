/* Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), whose detector can't run in a
 * JVM: only the members the app calls. Takes the luminance (plane 0) of a YUV_420_888 camera image
 * and turns it upright by the rotation given. */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final int width;
    private final int height;
    private final byte[] luminance;

    private InputImage(int width, int height, byte[] luminance) {
        this.width = width;
        this.height = height;
        this.luminance = luminance;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported now");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                y[row * w + col] = buf.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        int rot = ((rotationDegrees % 360) + 360) % 360;
        if (rot % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        if (rot == 0) {
            return new InputImage(w, h, y);
        }
        // turn the image clockwise by rot degrees to make it upright
        int uw = rot == 180 ? w : h;
        byte[] r = new byte[w * h];
        for (int sr = 0; sr < h; sr++) {
            for (int sc = 0; sc < w; sc++) {
                int dr = rot == 90 ? sc : rot == 180 ? h - 1 - sr : w - 1 - sc;
                int dc = rot == 90 ? h - 1 - sr : rot == 180 ? w - 1 - sc : sr;
                r[dr * uw + dc] = y[sr * w + sc];
            }
        }
        return new InputImage(uw, w * h / uw, r);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The upright luminance, row after row (for the barcode scanner). */
    public byte[] getLuminance() {
        return luminance;
    }
}
