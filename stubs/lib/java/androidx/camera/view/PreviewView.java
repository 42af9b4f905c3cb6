/* Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry serves: a View
 * (inflated from layouts) that gives the Preview use case its surface; it counts the frames shown. */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private volatile long framesShown;

    private final Preview.SurfaceProvider surfaceProvider = (width, height) -> {
        framesShown++;
        postInvalidate();
    };

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public long getFramesShown() {
        return framesShown;
    }
}
