/* Stand-in for CameraX's ImageInfo (androidx.camera.core), which no registry serves. */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
