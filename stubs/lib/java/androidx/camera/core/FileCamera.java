/* Stand-in for the camera device behind CameraX (androidx.camera.core), which no registry serves
 * and which a JVM has not got: the "camera" looks at a picture file. Each frame is read from the
 * file that the system property camera.image names (re-read when the file changes, so a run can
 * swap the picture); without one the camera sees a blank grey 640x480 scene. Frames are
 * YUV_420_888 images (the luminance in plane 0), like a real camera's, every camera.frameMillis
 * ms (default 100) while a use case is bound. camera.flash=false gives a camera without a flash
 * unit (default: with one). */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class FileCamera implements Camera, CameraInfo, CameraControl {
    private static final String TAG = "FileCamera";

    private final List<UseCase> bound = new CopyOnWriteArrayList<>();
    private Thread frameThread;
    private volatile boolean torch;

    private String loadedKey;
    private Frame loaded;

    public synchronized void bind(UseCase useCase) {
        if (!bound.contains(useCase)) {
            bound.add(useCase);
            useCase.onBound(this);
        }
        if (frameThread == null) {
            frameThread = new Thread(this::streamFrames, "camera-frames");
            frameThread.setDaemon(true);
            frameThread.start();
        }
    }

    public synchronized void unbind(UseCase useCase) {
        if (bound.remove(useCase)) {
            useCase.onUnbound();
        }
        if (bound.isEmpty()) {
            stopStream();
        }
    }

    public synchronized void unbindAll() {
        for (UseCase u : bound) {
            u.onUnbound();
        }
        bound.clear();
        stopStream();
    }

    public boolean isTorchOn() {
        return torch;
    }

    private void stopStream() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
            torch = false;
        }
    }

    private void streamFrames() {
        long frameMillis = Long.getLong("camera.frameMillis", 100L);
        while (!Thread.currentThread().isInterrupted()) {
            Frame frame = readFrame();
            for (UseCase u : bound) {
                if (u instanceof ImageAnalysis) {
                    ((ImageAnalysis) u).offer(frame);
                } else if (u instanceof Preview) {
                    ((Preview) u).show(frame);
                }
            }
            try {
                Thread.sleep(frameMillis);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** The scene in front of the lens: the picture file, or a blank grey one. */
    private synchronized Frame readFrame() {
        String path = System.getProperty("camera.image");
        File file = path != null ? new File(path) : null;
        String key = file != null && file.isFile() ? path + ":" + file.lastModified() + ":" + file.length() : "";
        if (!key.equals(loadedKey)) {
            loaded = null;
            if (!key.isEmpty()) {
                try {
                    BufferedImage picture = ImageIO.read(file);
                    if (picture != null) {
                        loaded = luminance(picture);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "camera.image " + path + ": " + e);
                }
            }
            if (loaded == null) {
                byte[] grey = new byte[640 * 480];
                Arrays.fill(grey, (byte) 0x80);
                loaded = new Frame(640, 480, grey);
            }
            loadedKey = key;
        }
        return loaded;
    }

    private static Frame luminance(BufferedImage picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int rgb = picture.getRGB(col, row);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                y[row * w + col] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
        return new Frame(w, h, y);
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public boolean hasFlashUnit() {
        return !"false".equals(System.getProperty("camera.flash"));
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        if (bound.isEmpty()) {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not active"));
        }
        if (!hasFlashUnit()) {
            return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
        }
        torch = on;
        Log.i(TAG, "torch " + (on ? "on" : "off"));
        return Futures.immediateFuture(null);
    }

    /** One picture: its luminance, row after row. */
    static final class Frame {
        final int width;
        final int height;
        final byte[] luma;
        final long timestamp = System.nanoTime();

        Frame(int width, int height, byte[] luma) {
            this.width = width;
            this.height = height;
            this.luma = luma;
        }
    }

    static final class FrameProxy implements ImageProxy, ImageInfo {
        private final FrameImage image;
        private final int rotation;
        private volatile boolean closed;

        FrameProxy(Frame frame, int rotation) {
            this.image = new FrameImage(frame);
            this.rotation = rotation;
        }

        boolean isClosed() {
            return closed;
        }

        @Override
        public Image getImage() {
            return closed ? null : image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotation;
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** A YUV_420_888 frame: plane 0 holds the luminance, planes 1 and 2 a neutral chroma. */
    static final class FrameImage extends Image {
        private final Frame frame;
        private final Plane[] planes;

        FrameImage(Frame frame) {
            this.frame = frame;
            byte[] chroma = new byte[((frame.width + 1) / 2) * ((frame.height + 1) / 2)];
            Arrays.fill(chroma, (byte) 0x80);
            this.planes = new Plane[] {
                    new FramePlane(frame.luma, frame.width),
                    new FramePlane(chroma, (frame.width + 1) / 2),
                    new FramePlane(chroma, (frame.width + 1) / 2)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.width;
        }

        @Override
        public int getHeight() {
            return frame.height;
        }

        @Override
        public long getTimestamp() {
            return frame.timestamp;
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
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    static final class FramePlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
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
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
