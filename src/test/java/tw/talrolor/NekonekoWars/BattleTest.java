/*
 * Drives battles through the real frame loop on Robolectric's clock, reading private state by
 * reflection. It covers a full stage-1 run from the stage select through the tutorial, the bird's
 * line and taps on the stop band, a loss at 1 HP, a boss win, quitting, and what a win unlocks and
 * grows. It also checks the action slot layout, the special's corn cost, friends dropping out and
 * the attack queues.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tw.fenvilix.lib.Util;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.LoseView;
import tw.talrolor.NekonekoWars.view.PiyoSurface;
import tw.talrolor.NekonekoWars.view.ResultView;
import tw.talrolor.NekonekoWars.view.TopView;

public class BattleTest extends GameCase {

    @Test
    public void stageOneIsWonThroughTheBattleLoop() {
        // One stage unlocked, one friend, HP 150 and one corn, which the stage select's yes
        // spends.
        MainActivity a = ready(1, 1, 150, 1);
        click(a, R.id.sally_button);
        a.findViewById(R.id.stage01).findViewById(1).performClick();
        answerYes(); // the last corn: a special slot now falls back to a miss
        assertEquals(BattleView.class, scene(a));
        idle();
        PiyoSurface s = BattleView.mPiyoSurface;
        // Fires surfaceCreated on the surface's callbacks, as a device would once the surface
        // exists.
        GameSurfaceShadow.create(s);
        assertEquals(1, PiyoSurface.mTutorialFlg);
        // A tap at (320, 700) on the 640x960 grid moves the tutorial flag from 1 to 2.
        tap(s, 320, 700);
        assertEquals(2, PiyoSurface.mTutorialFlg);
        // Waits at most 200 steps of 100 ms for the bird to start talking.
        for (int i = 0; i < 200 && (Integer) field(s, "mTalkFlg") == 0; i++) {
            idleFor(100);
        }
        assertEquals("This field is mine!", field(s, "mTalkStr"));
        fight(a, s);

        assertEquals(ResultView.class, scene(a));
        assertEquals(1, PrefDAO.getCornCount(a)); // stage 1 gives 1 corn
        assertEquals(2, PrefDAO.getStageCount(a));
        assertEquals(156, PrefDAO.getPiyoHP(a)); // hp_inc 6
        assertNull(a.findViewById(R.id.back_b));
    }

    private static void fight(MainActivity a, PiyoSurface s) {
        // Gives the intro up to 600 steps of 100 ms to clear the tutorial flag, then taps until
        // the scene changes.
        for (int i = 0; i < 600 && PiyoSurface.mTutorialFlg != 0; i++) {
            idleFor(100);
        }
        tapUntilTheEnd(a, s);
    }

    @Test
    public void theBirdWinsWhenThePiyoHasNoHpLeft() {
        // Stage 3 with three stages unlocked and HP 1: the bird wins, and the count stays at 3
        // after the loss.
        MainActivity a = ready(3, 1, 1, 5);
        PiyoSurface s = battle(a, 3);
        tap(s, 320, 700);
        // Up to 100 one-second steps for the scene to leave the battle.
        for (int i = 0; i < 100 && scene(a) == BattleView.class; i++) {
            idleFor(1000);
        }
        assertEquals(LoseView.class, scene(a));
        assertEquals(3, LoseView.STAGE_NO);
        assertEquals(3, PrefDAO.getStageCount(a));
    }

    @Test
    public void aBossWonBringsTheNextFriendAndItsHp() {
        // The boss win raises the friend count from 1 to 2 and resets HP to the new friend's
        // starting value.
        MainActivity a = ready(4, 1, 150, 0);
        PiyoSurface s = battle(a, 4);
        tap(s, 320, 700);
        fight(a, s);
        assertEquals(ResultView.class, scene(a));
        assertEquals(2, PrefDAO.getFriendCount(a));
        assertEquals(180, PrefDAO.getPiyoHP(a)); // piyo.csv row 2's hp_min
        assertEquals(5, PrefDAO.getStageCount(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.friend).getVisibility());
    }

    @Test
    public void quittingReturnsToTheTopScreen() {
        MainActivity a = ready(1, 1, 100, 5);
        PiyoSurface s = battle(a, 1);
        tap(s, 320, 700);
        click(a, R.id.bt2);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().cancel(); // back: the fight goes on
        idle();
        // mLoop still true shows that cancelling the quit dialog resumed the fight.
        assertTrue((Boolean) field(s, "mLoop"));
        click(a, R.id.bt2);
        TextView msg = (TextView) org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(a.getString(R.string.is_quit), msg.getText().toString());
        answerYes();
        assertEquals(TopView.class, scene(a));
        assertNull(a.findViewById(R.id.back_b));
    }

    @Test
    public void aWinUnlocksOnlyFromTheNewestStageAndGrowsHpOnlyOnTheLastTwo() {
        // With stage 2 as the newest stage, the count goes from 2 to 3, HP from 100 to 106, and
        // ResultView.HP is 1.
        MainActivity a = winAt(2, 2, 1, 100);
        assertEquals(3, PrefDAO.getStageCount(a));
        assertEquals(106, PrefDAO.getPiyoHP(a));
        assertEquals(1, ResultView.HP);
        a.finish();

        a = winAt(2, 3, 1, 100); // the stage just before the newest
        assertEquals(3, PrefDAO.getStageCount(a));
        assertEquals(106, PrefDAO.getPiyoHP(a));
        a.finish();

        a = winAt(2, 5, 1, 100); // an older stage: corn only
        assertEquals(5, PrefDAO.getStageCount(a));
        assertEquals(100, PrefDAO.getPiyoHP(a));
        assertEquals(0, ResultView.HP);
        assertEquals(1, PrefDAO.getCornCount(a));
        a.finish();

        a = winAt(48, 48, 12, 1000); // the last boss: no stage 49, no 13th friend
        assertEquals(48, PrefDAO.getStageCount(a));
        assertEquals(12, PrefDAO.getFriendCount(a));
        assertEquals(1017, PrefDAO.getPiyoHP(a));
        assertEquals(0, ResultView.BOSS);
    }

    @Test
    public void theActionSlotsHoldOneSpecialInsideWithTheFirstMissesBesideIt() {
        MainActivity a = ready(20, 5, 500, 0);
        battle(a, 20); // act_miss 3, act_recovery 1
        // Builds 30 fresh surfaces, since each one lays out its own slots. Codes: 4 is the
        // special, 3 a miss, 2 a recovery.
        for (int n = 0; n < 30; n++) {
            int[] act = field(new PiyoSurface(a, (BattleView) field(a, "mView")), "mAction");
            int special = -1, miss = 0, recovery = 0;
            for (int i = 0; i < act.length; i++) {
                if (act[i] == 4) special = i;
                if (act[i] == 3) miss++;
                if (act[i] == 2) recovery++;
            }
            // The special is never first and sits no later than index 8, so both neighbours exist
            // and both hold misses.
            assertTrue(special > 0 && special < 9);
            assertEquals(3, act[special - 1]);
            assertEquals(3, act[special + 1]);
            assertEquals(3, miss);
            assertEquals(1, recovery);
        }
    }

    @Test
    public void theSpecialCostsTwoCornAndWithoutThemIsAMiss() {
        // Two corn pay for exactly one special.
        MainActivity a = ready(1, 1, 100, 2);
        PiyoSurface s = fight(a, 1);
        int[] act = field(s, "mAction");
        int special = 0;
        while (act[special] != 4) special++;

        // Pointing the current slot at the special and tapping the stop band at y 711 picks it:
        // both corn are spent and the piyo attack is type 4.
        setField(s, "mActionNo", special);
        tap(s, 320, 711);
        assertEquals(0, PrefDAO.getCornCount(a));
        assertEquals(4, (int) field(s, "mAttFlg_p"));

        // With the touch state cleared and one corn, the same pick sets mNoSP, keeps the corn and
        // shows no_cost.
        setField(s, "mTouch", 0);
        setField(s, "mActionNo", special);
        PrefDAO.setCornCount(a, 1, 0);
        tap(s, 320, 711);
        assertEquals(1, PrefDAO.getCornCount(a));
        assertEquals(1, (int) field(s, "mNoSP"));
        assertEquals(a.getString(R.string.no_cost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void friendsDropOutAtEachShareOfLostHpPiyoOneToo() {
        // Stage 9 with three friends and 3000 HP. Rows 9, 11 and 10 of mPiyoNos hold piyo 0, 1 and
        // 2, and column 1 marks one as out.
        MainActivity a = ready(9, 3, 3000, 0);
        PiyoSurface s = fight(a, 9);
        BattleView.mPiyo_hp = 1000; // below two of the three shares: the next two hits take both friends
        idleFor(20000);
        int[][] rows = field(s, "mPiyoNos");
        assertEquals(1, rows[9][1]);  // piyo 0
        assertEquals(1, rows[11][1]); // piyo 1
        assertEquals(0, rows[10][1]); // piyo 2, the last, stays
    }

    @Test
    public void attacksQueueBehindTheOneRunning() {
        MainActivity a = ready(1, 1, 100, 0);
        battle(a, 1);
        BattleView view = field(a, "mView");

        // Each fresh surface starts with no attack running and empty queues.
        PiyoSurface s = new PiyoSurface(a, view);
        s.attackPiyo(1);
        s.attackPiyo(4);
        s.attackBird(1);
        s.attackBird(4); // a second bird attack is dropped
        // The first piyo attack runs and the second waits; the first bird attack also waits, and
        // the second bird attack is dropped.
        assertEquals(1, (int) field(s, "mAttFlg_p"));
        assertEquals(List.of(4), field(s, "mAttQue_p"));
        assertEquals(List.of(1), field(s, "mAttQue_b"));

        s = new PiyoSurface(a, view);
        s.attackBird(4);
        s.attackBird(1); // ignored while the bird attacks
        s.attackPiyo(1);
        // A running bird attack makes a piyo attack wait, and a second bird attack is dropped
        // rather than queued.
        assertEquals(4, (int) field(s, "mAttFlg_b"));
        assertEquals(0, (int) field(s, "mAttFlg_p"));
        assertEquals(List.of(1), field(s, "mAttQue_p"));
        assertEquals(List.of(), field(s, "mAttQue_b"));
    }
}
