/* Stand-in for CameraX's Preview use case (androidx.camera.core), which no registry serves: only
 * the members the app calls. Hands each camera frame to the surface provider (a PreviewView). */
package androidx.camera.core;

public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    private Preview(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    void show(FileCamera.Frame frame) {
        SurfaceProvider p = surfaceProvider;
        if (p != null) {
            p.onFrame(frame.width, frame.height);
        }
    }

    /** Where the preview goes; a PreviewView gives one. */
    public interface SurfaceProvider {
        void onFrame(int width, int height);
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
