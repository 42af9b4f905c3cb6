/* Stand-in for CameraX's ImageProxy (androidx.camera.core), which no registry serves: only the
 * members the app calls. */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    @Override
    void close();
}
