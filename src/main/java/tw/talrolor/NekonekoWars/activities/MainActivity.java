/*
 * Hosts the game's one window and swaps scene objects inside it. onCreate loads piyo and bird data
 * and sounds, seeds first-run state, then shows the top scene. changeScene destroys the current
 * ViewBase before it builds and sets up the next, so one scene is live at a time. onActivityResult
 * applies the item screen's choice to a running BattleView and restarts its loop. onDestroy
 * releases the sounds.
 */
package tw.talrolor.NekonekoWars.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.talrolor.NekonekoWars.view.BattleView;
import tw.talrolor.NekonekoWars.view.EndView;
import tw.talrolor.NekonekoWars.view.HelpView;
import tw.talrolor.NekonekoWars.view.LoseView;
import tw.talrolor.NekonekoWars.view.ResultView;
import tw.talrolor.NekonekoWars.view.StageView;
import tw.talrolor.NekonekoWars.view.TopView;
import tw.talrolor.NekonekoWars.view.ViewBase;
import tw.talrolor.NekonekoWars.view.ZukanView;
import tw.fenvilix.lib.Util;

/**
 * 画面(シーン)を切り替えるアクティビティ
 */
public class MainActivity extends Activity {

	/**
	 * Current scene; null only until the first changeScene.
	 */
	private ViewBase mView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// These loaders must run before the first-run check, which reads row 0 of Util.mPiyoInfo.
		Util.setPiyoInfo(this);
		Util.setBirdInfo(this);
		Sound.preloadAll(getApplicationContext());

		// 初回起動: ぴよのHPを1行目のhp_minにし、ヘルプを一度だけ表示する
		if (!PrefDAO.getPiyoInit(this)) {
			// Row 0's HP_MIN becomes the starting HP; setPiyoInit then keeps this block from
			// running again.
			PrefDAO.setPiyoHP(this, (Integer) Util.mPiyoInfo.get(0).get(Util.HP_MIN));
			TopView.VISIBLE_HELP = 1;
			PrefDAO.setPiyoInit(this);
		}
		changeScene(0);
	}

	/**
	 * 0 トップ, 1 ステージ選択, 2 バトル, 3 勝利, 4 敗北, 5 エンディング, 6 図鑑, 7 ヘルプ
	 */
	public void changeScene(int scene) {
		if (mView != null) {
			mView.destroy();
		}
		switch (scene) {
		case 1:
			mView = new StageView();
			break;
		case 2:
			mView = new BattleView();
			break;
		case 3:
			mView = new ResultView();
			break;
		case 4:
			mView = new LoseView();
			break;
		case 5:
			mView = new EndView();
			break;
		case 6:
			mView = new ZukanView();
			break;
		case 7:
			mView = new HelpView();
			break;
		// Any number outside 1 to 7, 0 included, falls through to the top scene.
		default:
			mView = new TopView();
			break;
		}
		mView.setup(this);
	}

	/**
	 * アイテム画面から戻ったとき: 選んだアイテムを戦闘中のBattleViewに反映して再開する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, and only while a battle is up, is handled; any other result is
		// ignored.
		if (requestCode != 0 || !(mView instanceof BattleView)) {
			return;
		}
		BattleView battle = (BattleView) mView;
		// mItem is cleared first, so the battle also resumes after a cancel.
		BattleView.mItem = 0;
		// A cancelled or data-less result becomes 0, which matches no generated id, so only the
		// redraw and the restart below happen.
		int item = (resultCode == RESULT_OK && data != null) ? data.getIntExtra(ItemActivity.ITEM, 0) : 0;
		if (item == R.id.item_3) {
			BattleView.mThree = 3;
		} else if (item == R.id.item_hp) {
			battle.setHpMax();
			BattleView.mPiyoSurface.recoveryPiyo();
		} else if (item == R.id.item_miss) {
			BattleView.mPiyoSurface.setNoMiss();
		}
		// The corn display is redrawn and the loop restarted for every outcome, cancel included.
		battle.cornInvalidate();
		BattleView.mPiyoSurface.startLoop();
	}

	@Override
	protected void onDestroy() {
		Sound.releaseAll();
		super.onDestroy();
	}
}
