/*
 * Drives the encyclopedia and help screens by clicks from the top screen. The page number is read
 * from ZukanView's static PAGE_CNT, and the shown pictures and text from the views. Pages run from
 * 1 to 12, one per friend. Pages past the saved friend count show a question mark instead of the
 * friend.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.HelpView;
import tw.talrolor.NekonekoWars.view.TopView;
import tw.talrolor.NekonekoWars.view.ZukanView;

public class ZukanHelpTest extends GameCase {

    /**
     * Reads a TextView's current text as a String so it can be compared.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theEncyclopediaOpensOnTheCurrentFriendAndHidesTheUnmet() {
        // With three friends met, the encyclopedia should open on page 3 with that friend's
        // picture, number image and description.
        PrefDAO.setFriendCount(context, 3);
        MainActivity a = startAgain();
        click(a, R.id.zukan_button);
        assertEquals(ZukanView.class, scene(a));
        assertEquals(3, ZukanView.PAGE_CNT);
        assertEquals(View.VISIBLE, a.findViewById(R.id.piyo).getVisibility());
        assertEquals(R.drawable.piyo_h03, image(a, R.id.piyo));
        assertEquals(R.drawable.nw3, image(a, R.id.piyo_cnt));
        assertEquals("Mimi", text(a, R.id.piyo_desc));
        assertEquals("A shy chick with a loud peep.", text(a, R.id.piyo_desc2));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.piyo_q).getVisibility());

        // Page 4 is past the friend count, so the picture hides and ？？？ replaces the name.
        click(a, R.id.bt3);
        assertEquals(4, ZukanView.PAGE_CNT);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.piyo).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.piyo_q).getVisibility());
        assertEquals("？？？", text(a, R.id.piyo_desc));

        click(a, R.id.bt2);
        assertEquals(TopView.class, scene(a));
    }

    @Test
    public void thePagesWrapAroundBothWays() {
        MainActivity a = startAgain();
        click(a, R.id.zukan_button);
        assertEquals(1, ZukanView.PAGE_CNT);
        // Stepping back from page 1 wraps to 12, shown as the digits nw1 and nw2; stepping forward
        // from 12 returns to 1.
        click(a, R.id.bt1);
        assertEquals(12, ZukanView.PAGE_CNT);
        assertEquals(R.drawable.nw1, image(a, R.id.piyo_cnt2));
        assertEquals(R.drawable.nw2, image(a, R.id.piyo_cnt));
        click(a, R.id.bt3);
        assertEquals(1, ZukanView.PAGE_CNT);
        assertEquals("Piyo", text(a, R.id.piyo_desc));
    }

    @Test
    public void aDoubleTapTurnsOnePage() {
        MainActivity a = startAgain();
        click(a, R.id.zukan_button);
        // Two taps are made with no idling between them, yet only one page turn goes through,
        // ending on page 2.
        a.findViewById(R.id.bt3).performClick();
        a.findViewById(R.id.bt3).performClick();
        idle();
        assertEquals(2, ZukanView.PAGE_CNT);
        assertEquals(ZukanView.class, scene(a));
    }

    @Test
    public void helpOpensFromTheTopScreenAndItsStartButtonReturns() {
        MainActivity a = startAgain();
        click(a, R.id.help_button);
        assertEquals(HelpView.class, scene(a));
        assertEquals(R.drawable.help_back, image(a, R.id.back));
        // On the help screen, sally_button leads back to the top screen rather than into a stage.
        click(a, R.id.sally_button);
        assertEquals(TopView.class, scene(a));
    }
}
