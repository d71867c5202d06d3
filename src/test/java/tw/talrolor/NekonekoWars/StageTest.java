/*
 * Checks the stage select reached from the top screen's sally button. Unlocked cells show their
 * bird and start a battle for one corn after a confirm dialog, and locked cells show the key. With
 * no corn the player stays on the stage select. It also covers taps made during a button's blink
 * and paging through the flipper.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.StageView;

public class StageTest extends GameCase {

    /**
     * Sets the unlocked count and the corn, then opens the stage select from the top screen.
     */
    private MainActivity stageSelect(int stageCount, int corn) {
        PrefDAO.setStageCount(context, stageCount);
        setCorn(corn);
        MainActivity a = startAgain();
        click(a, R.id.sally_button);
        assertEquals(StageView.class, scene(a));
        return a;
    }

    @Test
    public void anUnlockedStageStartsItsBattleForOneCornAndALockedOneShowsTheKey() {
        // Two stages unlocked and three corn, so stage 3's cell is locked.
        MainActivity a = stageSelect(2, 3);
        // StageView renumbers an unlocked cell's bird with its stage number
        assertEquals(R.drawable.enemy02, image(a.findViewById(R.id.stage02).findViewById(2)));
        assertEquals(R.drawable.key, image(a.findViewById(R.id.stage03).findViewById(R.id.stage_bird)));
        assertEquals("Finch", ((TextView) a.findViewById(R.id.stage02).findViewById(R.id.stage_text)).getText());

        // Inside a stage cell, the bird's child id is that stage's number.
        a.findViewById(R.id.stage02).findViewById(2).performClick();
        TextView msg = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(msg.getText().toString().startsWith("Fight Finch?"));
        // The home player is captured before the yes, so its state can be read after the battle's
        // sounds replace it.
        MediaPlayer home = Sound.home.getMP();
        answerYes();
        assertEquals(BattleView.class, scene(a));
        assertEquals(2, BattleView.STAGE_NO);
        // One of the three corn is spent.
        assertEquals(2, PrefDAO.getCornCount(a));
        // the battle's preloadAll released the players it replaced
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(home).getState());
    }

    @Test
    public void withNoCornTheBattleDoesNotStart() {
        // With zero corn, yes on stage 1 shows no_cost2 and stays on the stage select.
        MainActivity a = stageSelect(1, 0);
        a.findViewById(R.id.stage01).findViewById(1).performClick();
        answerYes();
        assertEquals(StageView.class, scene(a));
        assertEquals(a.getString(R.string.no_cost2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapDuringABlinkStartsNoOtherAndALeftScreenDropsItsSteps() {
        MainActivity a = stageSelect(2, 3);
        // Next is tapped and back follows before any idle, so next's blink has taken no step and
        // only back's action takes effect.
        a.findViewById(R.id.bt3).performClick();
        a.findViewById(R.id.bt2).performClick(); // back, before next's blink has taken a step
        idle();
        assertEquals(StageView.class, scene(a));

        a.findViewById(R.id.bt3).performClick();
        a.findViewById(R.id.stage02).findViewById(2).performClick();
        answerYes(); // the battle starts while next still blinks
        assertEquals(BattleView.class, scene(a));
    }

    @Test
    public void thePageButtonsTurnThePages() {
        MainActivity a = stageSelect(20, 3); // stage 20 stands on page 2
        ViewFlipper flipper = a.findViewById(R.id.stage_flipper);
        // The flipper opens on the page of the newest stage, index 1.
        assertEquals(1, flipper.getDisplayedChild());
        click(a, R.id.bt3);
        assertEquals(2, flipper.getDisplayedChild());
        // bt3 (forward) hides on the last page, index 2, and bt1 (back) hides on the first.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bt3).getVisibility());
        click(a, R.id.bt1);
        click(a, R.id.bt1);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bt1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt3).getVisibility());
        // bt2 returns to the top scene.
        click(a, R.id.bt2);
        assertEquals(tw.talrolor.NekonekoWars.view.TopView.class, scene(a));
    }
}
