/*
 * Stand-in for CameraX's PreviewView (the camera is a device and is not rebuilt here): an empty
 * view where the preview would be drawn.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    public PreviewView(Context context) {
        super(context);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return new Preview.SurfaceProvider() {
        };
    }
}
