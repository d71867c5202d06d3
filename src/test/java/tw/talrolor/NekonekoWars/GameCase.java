package tw.talrolor.NekonekoWars;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.fenvilix.lib.Util;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.PiyoSurface;

/**
 * Shared set-up of the game's tests: media info for the raw sounds (the device's decoder), the
 * surface shadow, and the game's classes on Robolectric's clock, so its frame loops run on
 * idleFor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSurfaceShadow.class, instrumentedPackages = "tw.talrolor.NekonekoWars")
public abstract class GameCase {

    /**
     * Preferences are written through this context before any activity exists.
     */
    protected Context context = RuntimeEnvironment.getApplication();

    public static void registerSounds() {
        // Every raw sound reports a length of 86,400,000 ms (24 hours) and no preparation delay,
        // so no sound reaches its end within a test's clock.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
    }

    @Before
    public void setUp() {
        registerSounds();
        // the game's classes run on Robolectric's clock: start it at today's date, as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Starts the game past its first run, so the top screen has no help overlay. */
    protected MainActivity startAgain() {
        PrefDAO.setPiyoInit(context);
        // A base value; ready writes its own HP after start.
        PrefDAO.setPiyoHP(context, 100);
        return start();
    }

    protected MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during setup run before the test goes on.
        idle();
        return a;
    }

    /** Sets the corn count and stops the top screen's refill from adding to it. */
    protected void setCorn(int corn) {
        // A home time of now leaves no elapsed time for the refill to count.
        PrefDAO.setHomeTime(context, System.currentTimeMillis());
        // commit writes synchronously, so the count is stored before the activity is built.
        PrefDAO.getEditor(context).putInt("CornCount", corn).commit();
    }

    /** Starts the game with this progress; the piyo HP is set once the top screen is up. */
    protected MainActivity ready(int stageCount, int friends, int hp, int corn) {
        PrefDAO.setStageCount(context, stageCount);
        PrefDAO.setFriendCount(context, friends);
        setCorn(corn);
        MainActivity a = startAgain();
        // Set after startAgain, which writes 100, so this value is the one kept.
        PrefDAO.setPiyoHP(a, hp);
        return a;
    }

    /** Wins stage n at once and brings up the result scene. */
    protected MainActivity winAt(int stage, int stageCount, int friends, int hp) {
        // Starts with no corn, so any corn seen afterwards came from the win.
        MainActivity a = ready(stageCount, friends, hp, 0);
        battle(a, stage);
        ((BattleView) field(a, "mView")).piyoWin();
        idle();
        return a;
    }

    /** Opens stage n as the stage select's yes does, and brings its surface up. */
    protected static PiyoSurface battle(MainActivity a, int stage) {
        // STAGE_NO is static and is set before the scene change that builds the battle.
        BattleView.STAGE_NO = stage;
        a.changeScene(2);
        idle();
        // The shadow holder never creates a surface on its own, so surfaceCreated is called here.
        GameSurfaceShadow.create(BattleView.mPiyoSurface);
        return BattleView.mPiyoSurface;
    }

    /** Taps the tutorial's start button and lets the intro and the bird's line run. */
    protected static PiyoSurface fight(MainActivity a, int stage) {
        PiyoSurface s = battle(a, stage);
        tap(s, 320, 700);
        for (int i = 0; i < 600 && PiyoSurface.mTutorialFlg != 0; i++) {
            idleFor(100);
        }
        return s;
    }

    /** A touch at a point of the 640x960 design grid. */
    protected static void tap(PiyoSurface s, float x, float y) {
        // Design-grid points are scaled to the screen. With scale 1.5, (320, 700) lands at (480,
        // 1050).
        float scale = Util.getScaleSize(s.getContext());
        // Only a down event is sent; no up follows.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
    }

    /** Taps the stop band until the battle ends. */
    protected static void tapUntilTheEnd(MainActivity a, PiyoSurface s) {
        // At most 300 taps 500 ms apart, 150 s, so a battle that never ends stops here instead of
        // hanging.
        for (int i = 0; i < 300 && scene(a) == BattleView.class; i++) {
            tap(s, 320, 711);
            idleFor(500);
        }
    }

    /** The drawable resource an image view shows (through scaled copies), 0 for none. */
    protected static int image(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        if (d == null) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Each scaled bitmap points back to its source, and the walk ends at the one loaded from a
        // resource.
        while (shadowOf(b).getCreatedFromBitmap() != null) {
            b = shadowOf(b).getCreatedFromBitmap();
        }
        return shadowOf(b).getCreatedFromResId();
    }

    protected static int image(MainActivity a, int id) {
        return image(a.findViewById(id));
    }

    public static Class<?> scene(MainActivity a) {
        return field(a, "mView").getClass();
    }

    protected static void idle() {
        // Runs the tasks already due without moving the clock; idleFor also moves it forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks a view and lets its blink animation run to the end. */
    protected static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void answerYes() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            // Walks up the class chain so fields declared in a superclass are found too.
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so tests declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static void setField(Object o, String name, Object value) {
        try {
            // Unlike field, only the object's own class is searched.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
