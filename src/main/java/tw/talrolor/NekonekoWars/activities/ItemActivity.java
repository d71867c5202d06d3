/*
 * The item screen: a tap on an item plays the touch sound, refuses a second miss guard, takes one
 * corn through PrefDAO and returns the tapped button's view id under ITEM. Cancel, or a refusal,
 * leaves the corn untouched.
 */
package tw.talrolor.NekonekoWars.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.talrolor.NekonekoWars.view.BattleView;

/**
 * アイテム画面: 1つ1コーン。選んだアイテムはMainActivity.onActivityResultで戦闘に反映される
 */
public class ItemActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra key for the chosen item; MainActivity reads it with 0 as the default.
	 */
	public static final String ITEM = "item";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item);
		findViewById(R.id.item_3).setOnClickListener(this);
		findViewById(R.id.item_hp).setOnClickListener(this);
		findViewById(R.id.item_miss).setOnClickListener(this);
		findViewById(R.id.item_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Sound.touch.play();
		// The button's view id is the item code itself, so the receiver compares it against the
		// same R.id values.
		int item = v.getId();
		if (item == R.id.item_cancel) {
			finish();
			return;
		}
		// ミス無効は一度だけ
		if (item == R.id.item_miss && BattleView.mPiyoSurface.getNoMiss() == 1) {
			Toast.makeText(this, getString(R.string.not_miss), Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is set only when the corn is taken; otherwise the screen stays open with a
		// no_cost toast, as ItemTest shows with no corn left.
		if (PrefDAO.setCornCountMinus(this, 1)) {
			setResult(RESULT_OK, new Intent().putExtra(ITEM, item));
			finish();
		} else {
			Toast.makeText(this, getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
		}
	}
}
