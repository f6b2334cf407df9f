// Stand-in for the camera SDK's live video decoder and renderer: draws a plain frame; decodes nothing.
package sdk.player.decoder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

public class VideoDecoder {

    private final Surface surface;

    public VideoDecoder(Surface surface) {
        this.surface = surface;
    }

    /**
     * Draws one frame into the surface; false when the surface takes none.
     */
    public boolean render() {
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            surface.unlockCanvasAndPost(canvas);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
