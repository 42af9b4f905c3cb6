/* Stand-in for CameraX's ImageAnalysis use case (androidx.camera.core), which no registry serves:
 * only the members the app calls. Like the real one with its default strategy, it hands the
 * analyzer a new frame only after the previous one was closed. */
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;
    /** the frame the analyzer holds and has not closed yet */
    private ImageProxy pending;

    private ImageAnalysis(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        this.analyzer = null;
    }

    /** Called by the camera for each frame; dropped while the analyzer still holds one. */
    void offer(FileCamera.Frame frame) {
        final Analyzer a;
        final ImageProxy proxy;
        synchronized (this) {
            if (analyzer == null || executor == null || (pending != null && !((FileCamera.FrameProxy) pending).isClosed())) {
                return;
            }
            a = analyzer;
            proxy = pending = new FileCamera.FrameProxy(frame, 0);
        }
        executor.execute(() -> a.analyze(proxy));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation);
        }
    }
}
