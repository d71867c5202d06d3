/*
 * Checks the scenes that follow a battle: what the result scene shows after a win and where its
 * buttons lead, and where the lose scene's buttons lead. Each win or loss is forced by calling
 * piyoWin or birdWin on the live BattleView. Progress is set beforehand through GameCase.ready, so
 * each case starts from a fixed stage count, friend count, HP and corn.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.EndView;
import tw.talrolor.NekonekoWars.view.LoseView;
import tw.talrolor.NekonekoWars.view.ResultView;
import tw.talrolor.NekonekoWars.view.StageView;
import tw.talrolor.NekonekoWars.view.TopView;

public class AfterFightTest extends GameCase {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Text of the latest alert dialog, read from the view its shadow holds.
     */
    private static String dialogText() {
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    /** Confirms the fight a button offers: it names the bird and starts its stage for one corn. */
    private static void confirmFight(MainActivity a, int button, String bird, int stage, int cornLeft) {
        // cornLeft is the count after the confirmed fight's corn is taken.
        click(a, button);
        assertEquals("Fight " + bird + "?", dialogText().split("\n")[0]);
        answerYes();
        assertEquals(BattleView.class, scene(a));
        assertEquals(stage, BattleView.STAGE_NO);
        assertEquals(cornLeft, PrefDAO.getCornCount(a));
    }

    /**
     * Loses stage n with stageCount stages unlocked, one friend and HP 100. No corn is spent on
     * entry, because GameCase.battle switches to the battle scene directly and skips the stage
     * select.
     */
    private MainActivity loseAt(int stage, int stageCount, int corn) {
        MainActivity a = ready(stageCount, 1, 100, corn);
        battle(a, stage);
        ((BattleView) field(a, "mView")).birdWin();
        idle();
        assertEquals(LoseView.class, scene(a));
        return a;
    }

    @Test
    public void theResultShowsTheBirdTheCornAndTheHpRowOnlyWhenTheHpGrew() {
        // Stage 2 with two stages unlocked is the newest, so HP grows from 100 to 106. With five
        // unlocked, stage 2 is an old stage and the HP row stays hidden.
        MainActivity a = winAt(2, 2, 1, 100);
        assertEquals(ResultView.class, scene(a));
        assertEquals("Finch", text(a, R.id.victory_bird));
        assertEquals("1", text(a, R.id.get_corn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.up).getVisibility());
        assertEquals("106", text(a, R.id.up_hp));
        assertEquals(View.GONE, a.findViewById(R.id.friend).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.add).getVisibility());
        a.finish();

        a = winAt(2, 5, 1, 100);
        assertEquals(View.GONE, a.findViewById(R.id.up).getVisibility());
    }

    @Test
    public void aBossBeforeTheLastBringsTheFriendRowAndPortrait() {
        // Stage 4 won with one friend brings friend two and its portrait. Stage 48 is the last and
        // brings neither row.
        MainActivity a = winAt(4, 4, 1, 150);
        assertEquals(View.VISIBLE, a.findViewById(R.id.friend).getVisibility());
        assertEquals("Koko", text(a, R.id.friend_name));
        assertEquals(R.drawable.piyo_h02, image(a, R.id.add_img));
        a.finish();

        a = winAt(48, 48, 12, 1000);
        assertEquals(View.GONE, a.findViewById(R.id.friend).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.add).getVisibility());
    }

    @Test
    public void theResultButtonsGoHomeToTheStagesOrIntoTheRightFightForOneCorn() {
        MainActivity a = winAt(2, 2, 1, 100);
        // bt1 goes home, and bt2 goes to the stage select.
        click(a, R.id.bt1);
        assertEquals(TopView.class, scene(a));
        a.finish();

        a = winAt(2, 2, 1, 100);
        click(a, R.id.bt2);
        assertEquals(StageView.class, scene(a));
        a.finish();

        a = winAt(2, 2, 1, 100); // one corn won
        // bt4 retries stage 2 and spends the one corn just won.
        confirmFight(a, R.id.bt4, "Finch", 2, 0);
        a.finish();

        a = winAt(2, 2, 1, 100);
        // bt5 offers the next stage, 3, for the same corn.
        confirmFight(a, R.id.bt5, "Robin", 3, 0);
        a.finish();

        a = winAt(2, 2, 1, 100);
        // Spending the won corn leaves none, so the yes is refused with no_cost and the result
        // scene stays.
        PrefDAO.setCornCountMinus(a, 1);
        click(a, R.id.bt5);
        answerYes();
        assertEquals(ResultView.class, scene(a));
        assertEquals(a.getString(R.string.no_cost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheLastStageNextLeadsThroughTheEndingHome() {
        // After the final stage, next opens the ending, whose bt1 goes home.
        MainActivity a = winAt(48, 48, 12, 1000);
        click(a, R.id.bt5);
        assertEquals(EndView.class, scene(a));
        click(a, R.id.bt1);
        assertEquals(TopView.class, scene(a));
    }

    @Test
    public void afterALossRetryAndNextCostOneCornAndNextNeedsTheStageUnlocked() {
        // A loss at stage 2 with three stages unlocked: retry (bt4) and next (bt5) each take one
        // corn.
        MainActivity a = loseAt(2, 3, 2);
        confirmFight(a, R.id.bt4, "Finch", 2, 1);
        a.finish();

        a = loseAt(2, 3, 1);
        confirmFight(a, R.id.bt5, "Robin", 3, 0);
        a.finish();

        // With two stages unlocked, stage 3 is locked, so next shows not_clear without a confirm
        // and stays on the lose scene.
        a = loseAt(2, 2, 1);
        click(a, R.id.bt5);
        assertEquals(a.getString(R.string.not_clear), dialogText());
        assertEquals(LoseView.class, scene(a));
        a.finish();

        // With no corn, the retry is confirmed but refused with no_cost.
        a = loseAt(2, 2, 0);
        click(a, R.id.bt4);
        answerYes();
        assertEquals(LoseView.class, scene(a));
        assertEquals(a.getString(R.string.no_cost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterALossHomeAndStagesLeave() {
        // The lose scene's bt2 opens the stage select, and the stage select's bt2 returns home.
        MainActivity a = loseAt(2, 2, 0);
        click(a, R.id.bt2);
        assertEquals(StageView.class, scene(a));
        click(a, R.id.bt2);
        assertEquals(TopView.class, scene(a));
        a.finish();

        a = loseAt(2, 2, 0);
        click(a, R.id.bt1);
        assertEquals(TopView.class, scene(a));
    }
}
