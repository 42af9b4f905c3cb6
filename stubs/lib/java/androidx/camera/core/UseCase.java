/* Stand-in for CameraX's UseCase (androidx.camera.core), which no registry serves: the base of
 * Preview and ImageAnalysis; remembers the camera it is bound to. */
package androidx.camera.core;

public abstract class UseCase {
    FileCamera camera;
    int targetRotation;

    void onBound(FileCamera camera) {
        this.camera = camera;
    }

    void onUnbound() {
        this.camera = null;
    }
}
