/* Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry
 * serves: only the members the app calls. One camera per process (androidx.camera.core.FileCamera,
 * which looks at a picture file); use cases bound to a lifecycle are unbound when it is destroyed.
 * Like a real camera, it takes a while to open: getInstance's future completes on a thread of its
 * own after camera.openMillis ms (default 500). */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final FileCamera camera = new FileCamera();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        SettableFuture<ProcessCameraProvider> future = SettableFuture.create();
        Thread opener = new Thread(() -> {
            try {
                Thread.sleep(Long.getLong("camera.openMillis", 500L));
                future.set(INSTANCE);
            } catch (InterruptedException e) {
                future.setException(e);
            }
        }, "camera-open");
        opener.setDaemon(true);
        opener.start();
        return future;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        for (UseCase u : useCases) {
            camera.bind(u);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
        return camera;
    }

    public void unbind(UseCase... useCases) {
        for (UseCase u : useCases) {
            camera.unbind(u);
        }
    }

    public void unbindAll() {
        camera.unbindAll();
    }
}
