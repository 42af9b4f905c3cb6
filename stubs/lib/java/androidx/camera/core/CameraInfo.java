/* Stand-in for CameraX's CameraInfo (androidx.camera.core), which no registry serves. */
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
}
