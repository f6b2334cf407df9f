/*
 * Lets a TextureView be served by a single Consumer: the surface is passed on when it becomes
 * available, size changes and frame updates are ignored, and destruction is left to the framework.
 */
package app.liveplayer.dialog.listener;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.function.Consumer;

/**
 * Hands the surface texture on once it is available.
 */
public class SurfaceTextureListenerAdapter implements TextureView.SurfaceTextureListener {

    private final Consumer<SurfaceTexture> onAvailable;

    public SurfaceTextureListenerAdapter(Consumer<SurfaceTexture> onAvailable) {
        this.onAvailable = onAvailable;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        onAvailable.accept(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself, so the
        // consumer that received it need not release it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
