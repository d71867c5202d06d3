/*
 * Runs one Robolectric test as a command-line program. main hands Boot to JUnit. Boot launches the
 * main activity and idles the main looper so startup work finishes. It then prints the saved corn,
 * HP and stage figures, dismisses the first-run help and renders the window into a PNG.
 */
package tw.talrolor.NekonekoWars;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.fenvilix.lib.Util;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;

/**
 * Starts the game on Robolectric: `mvn -q test-compile exec:java`.
 * Prints the top screen's figures and writes target/start.png.
 */
public class Start {

    public static void main(String[] args) {
        // Failures are collected rather than thrown, so each trace is printed before the exit
        // status is chosen.
        org.junit.runner.Result result = JUnitCore.runClasses(Boot.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h480dp-xhdpi")
    public static class Boot {
        @Test
        public void start() throws Exception {
            GameCase.registerSounds();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Friend count is 1-based while mPiyoInfo row 0 holds level 1, so a count of 1 reads
            // row 0's corn max.
            int max = (Integer) Util.mPiyoInfo.get(PrefDAO.getFriendCount(activity) - 1).get(Util.CORN_MAX);
            System.out.println("screen: " + GameCase.scene(activity).getSimpleName()
                    + ", corn " + PrefDAO.getCornCount(activity) + "/" + max
                    + ", piyo HP " + PrefDAO.getPiyoHP(activity)
                    + ", stages cleared " + (PrefDAO.getStageCount(activity) - 1));

            // the first run shows the help overlay: dismiss it as a player would
            activity.findViewById(R.id.sally_button2).performClick();
            // Idling again runs the work the click posted, so the overlay is gone before the
            // window is drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; a zero width or height here would make
            // createBitmap throw.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality of 100 has no effect. The target directory must
                // already exist, and the stream closes when the try block ends.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        }
    }
}
