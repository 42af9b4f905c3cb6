/* Stand-in for CameraX's Camera (androidx.camera.core), which no registry serves: only the
 * members the app calls. */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
