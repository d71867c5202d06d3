/*
 * Checks the top screen and the saved-data helpers behind it: first-run help, corn refill and its
 * cap, and corn gained over time. It also covers button-tap guarding, the friends row animation
 * after its surface is recreated, density conversion and CSV loading. Launching tests go through
 * GameCase's start or startAgain and read the result with its scene and image helpers. The other
 * tests work on the bare context against the stored preferences.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import tw.fenvilix.lib.Util;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.BitmapWrap;
import tw.talrolor.NekonekoWars.view.FriendsSurface;
import tw.talrolor.NekonekoWars.view.StageView;
import tw.talrolor.NekonekoWars.view.TopView;

public class TopTest extends GameCase {

    @Test
    public void startsOnTheTopScreenWithHelpOnlyOnTheFirstRun() {
        MainActivity a = start();
        assertEquals(TopView.class, scene(a));
        // piyo.csv row 1: hp_min 100, corn_max 10; the first visit fills the corn up to its max
        assertEquals(100, PrefDAO.getPiyoHP(a));
        // Corn max 10 is split into digit images: corn_count_max2 holds the tens digit n1 and
        // corn_count_max1 the ones digit n0.
        assertEquals(R.drawable.n1, image(a, R.id.corn_count_max2));
        assertEquals(R.drawable.n0, image(a, R.id.corn_count_max1));
        assertEquals(10, PrefDAO.getCornCount(a));
        assertEquals(R.drawable.help_back, image(a, R.id.help));
        a.finish();

        // A second launch in the same test sees the preferences the first one left, so the help
        // image is absent (id 0) and the title shows instead.
        MainActivity again = start();
        assertEquals(TopView.class, scene(again));
        assertEquals(0, image(again, R.id.help));
        assertNotNull(((ImageView) again.findViewById(R.id.title)).getDrawable());
        assertNull(((ImageView) again.findViewById(R.id.sally_button2)).getDrawable());
    }

    @Test
    public void aSecondButtonTappedBeforeTheFirstBlinkStepIsIgnored() {
        setCorn(3); // the corn countdown runs too
        MainActivity a = startAgain();
        a.findViewById(R.id.sally_button).performClick();
        // Tapped right after sally_button. Three seconds later the stage screen is up, so the
        // first tap won and this one had no effect.
        a.findViewById(R.id.zukan_button).performClick();
        idleFor(3000);
        assertEquals(StageView.class, scene(a));
    }

    @Test
    public void theFriendsRowMovesOnOnASurfaceMadeAgain() {
        MainActivity a = startAgain();
        FriendsSurface s = field(field(a, "mView"), "mSurface");
        GameSurfaceShadow.create(s);
        idleFor(350);
        // The row must keep moving on the new surface, not only on the first one.
        s.surfaceDestroyed(s.getHolder()); // the app goes to the background and comes back
        s.surfaceCreated(s.getHolder());
        idleFor(350);
        BitmapWrap piyo = ((BitmapWrap[]) field(s, "mPiyos"))[0];
        float x = piyo._x;
        idleFor(350);
        // The first piyo's x falls over 350 ms, so the row moves leftward.
        assertTrue(piyo._x < x);
    }

    @Test
    @Config(qualifiers = "ldpi") // density 0.75
    public void dpAndPixelsConvertAtAFractionalDensity() {
        // At density 0.75, 30 px is 30 / 0.75 = 40 dp, and 10 dp is 7.5 px, which comes out as 7.
        assertEquals(40, Util.pixelToDp(context, 30));
        assertEquals(7, Util.dpToPixel(context, 10));
    }

    @Test
    public void cornIsCappedUnlessPlusflgAndNeverGoesBelowZero() {
        Util.setPiyoInfo(context); // friend 1: corn_max 10
        // Starting from zero, 8 stays under the cap of 10 and false is returned. In these asserts
        // true comes back only once the result meets or passes the cap.
        assertFalse(PrefDAO.setCornCount(context, 8, 0));
        assertEquals(8, PrefDAO.getCornCount(context));
        // 8 + 5 = 13 is clipped to the cap of 10.
        assertTrue(PrefDAO.setCornCount(context, 5, 0));
        assertEquals(10, PrefDAO.getCornCount(context));
        assertTrue(PrefDAO.setCornCount(context, 5, 1));
        assertEquals(15, PrefDAO.getCornCount(context));
        // already above the cap: nothing added without plusflg
        assertTrue(PrefDAO.setCornCount(context, 3, 0));
        assertEquals(15, PrefDAO.getCornCount(context));

        // Taking 16 from 15 would go below zero, so nothing changes and false is returned; taking
        // exactly 15 leaves 0.
        assertFalse(PrefDAO.setCornCountMinus(context, 16));
        assertEquals(15, PrefDAO.getCornCount(context));
        assertTrue(PrefDAO.setCornCountMinus(context, 15));
        assertEquals(0, PrefDAO.getCornCount(context));
    }

    @Test
    public void theTopScreenAddsOneCornPerFiveMinutesAndKeepsTheRest() {
        long now = System.currentTimeMillis();
        // Twelve minutes away at one corn per five minutes gives 2 corn. The spare 2 minutes are
        // kept by moving the home time to now minus 2 minutes, checked within 1000 ms.
        PrefDAO.setHomeTime(context, now - 12 * 60000L);
        MainActivity a = startAgain();
        assertEquals(2, PrefDAO.getCornCount(a));
        assertEquals(now - 2 * 60000L, PrefDAO.getHomeTime(a), 1000);
        assertEquals(R.drawable.n2, image(a, R.id.corn_count1));
        // A one-digit count leaves the tens image empty.
        assertEquals(0, image(a, R.id.corn_count2));
    }

    @Test
    public void csvRowsAreReadAndBlankLinesSkipped() {
        Util.setPiyoInfo(context);
        Util.setBirdInfo(context);
        // The 12 rows are one per friend level.
        assertEquals(12, Util.mPiyoInfo.size());
        assertEquals(48, Util.mBirdInfo.size()); // bird.csv has blank lines between its pages
        assertEquals(1, Util.mPiyoInfo.get(0).get(Util.LEVEL));
        assertEquals("Piyo", Util.mPiyoInfo.get(0).get(Util.FRIEND));
        assertEquals("17", Util.mBirdInfo.get(16).get(Util.NUMBER));
        assertEquals("b", Util.mBirdInfo.get(16).get(Util.STAGE));
        // Cells are typed per column: level is an Integer, time a Long and critical a Float, while
        // number and stage are Strings.
        assertEquals(4000L, Util.mBirdInfo.get(0).get(Util.TIME));
        assertEquals(0.1f, (Float) Util.mBirdInfo.get(0).get(Util.CRITICAL), 1e-6);
    }
}
