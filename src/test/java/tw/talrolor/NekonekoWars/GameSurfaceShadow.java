/*
 * Replaces SurfaceView's holder under Robolectric with one that keeps registered callbacks and
 * hands out a plain Canvas on lock, so drawing loops run without a real surface. Nothing calls the
 * callbacks on its own: a test calls create once the view is set up, and each kept callback then
 * receives surfaceCreated.
 */
package tw.talrolor.NekonekoWars;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test side: stands in for the device's surface. lockCanvas() gives a canvas to draw on and the
 * callbacks are kept, so a test can call surfaceCreated itself.
 */
@Implements(SurfaceView.class)
public class GameSurfaceShadow extends ShadowSurfaceView {

    /**
     * One holder per shadowed view, so every getHolder call returns the same object and the
     * callbacks added to it stay.
     */
    private final Holder mHolder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    public static void create(SurfaceView view) {
        Holder holder = (Holder) view.getHolder();
        // A copy is walked, so a callback that adds or removes callbacks during surfaceCreated
        // can't disturb the iteration.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) {
            c.surfaceCreated(holder);
        }
    }

    public static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();

        public void addCallback(Callback callback) { callbacks.add(callback); }
        public void removeCallback(Callback callback) { callbacks.remove(callback); }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        /**
         * A new unbacked Canvas on every lock; whatever is drawn on it is discarded.
         */
        public Canvas lockCanvas() { return new Canvas(); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * An empty frame: width and height are 0.
         */
        public Rect getSurfaceFrame() { return new Rect(); }
        public Surface getSurface() { return null; }
    }
}
