/*
 * Checks the item screen end to end. A stage-1 battle opens ItemActivity from its item button, and
 * the chosen result is handed back to MainActivity by hand. The battle must pause while the screen
 * is open and resume afterwards. The cases cover what each item does and costs, and the refusals
 * for no corn or a second miss guard.
 */
package tw.talrolor.NekonekoWars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tw.talrolor.NekonekoWars.activities.ItemActivity;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.PiyoSurface;

public class ItemTest extends GameCase {

    private MainActivity a;
    private PiyoSurface s;

    private void fightWithCorn(int corn) {
        setCorn(corn);
        a = startAgain();
        s = fight(a, 1);
    }

    /** Opens the item screen from the battle's item button. */
    private ItemActivity open() {
        click(a, R.id.bt3);
        assertEquals(1, BattleView.mItem);
        assertFalse((Boolean) field(s, "mLoop"));
        // The item button must start ItemActivity with request code 0, the only code MainActivity
        // handles.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        return Robolectric.buildActivity(ItemActivity.class, started.intent).setup().get();
    }

    /** Picks an item and hands the item screen's result back to the battle. */
    private void choose(int item) {
        choose(open(), item);
    }

    private void choose(ItemActivity screen, int item) {
        screen.findViewById(item).performClick();
        assertTrue(screen.isFinishing());
        Intent data = shadowOf(screen).getResultIntent();
        // The screen's result is delivered to MainActivity.onActivityResult here by hand, with its
        // result code and intent.
        shadowOf(a).receiveResult(new Intent(a, ItemActivity.class), shadowOf(screen).getResultCode(), data);
        idle();
        assertEquals(0, BattleView.mItem);
        assertTrue((Boolean) field(s, "mLoop"));
    }

    @Test
    public void eachItemCostsOneCornAndActsOnTheBattle() {
        fightWithCorn(5);
        choose(R.id.item_3);
        assertEquals(3, BattleView.mThree);
        assertEquals(4, PrefDAO.getCornCount(a));

        // HP is set low so the recovery shows as a jump back to the maximum.
        BattleView.mPiyo_hp = 10;
        choose(R.id.item_hp);
        assertEquals(BattleView.mPiyo_hp_max, BattleView.mPiyo_hp);
        assertEquals(1, (int) field(s, "mRecFlg_r"));
        assertEquals(3, PrefDAO.getCornCount(a));

        choose(R.id.item_miss);
        assertEquals(1, s.getNoMiss());
        // Once the miss guard is on, no slot holds the miss code 3.
        for (int act : (int[]) field(s, "mAction")) {
            assertTrue(act != 3);
        }
        assertEquals(2, PrefDAO.getCornCount(a));
    }

    @Test
    public void noCornOrMissesAlreadyGoneKeepTheItemScreenUp() {
        fightWithCorn(1);
        // With the guard already on, the screen refuses a second one with not_miss and takes no
        // corn.
        s.setNoMiss();
        ItemActivity screen = open();
        screen.findViewById(R.id.item_miss).performClick();
        assertEquals(screen.getString(R.string.not_miss), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrefDAO.getCornCount(a));
        assertFalse(screen.isFinishing());

        // Corn is now 0, so the HP item is refused with no_cost.
        PrefDAO.setCornCountMinus(a, 1);
        screen.findViewById(R.id.item_hp).performClick();
        assertEquals(screen.getString(R.string.no_cost), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Cancel still finishes the screen and resumes the battle, with RESULT_CANCELED and no
        // corn taken.
        choose(screen, R.id.item_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, PrefDAO.getCornCount(a));
    }
}
