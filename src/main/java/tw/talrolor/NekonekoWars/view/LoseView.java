/*
 * Shows the lose screen and lets the player move to scene 0 or scene 1, retry the stage, or try
 * the next one. setup restarts the looping home music, removes BattleView's static view from the
 * container, decodes the background, two images and four buttons into mBitmapList, and then wires
 * each button. Retry and next open a dialog naming the bird of the chosen stage. On yes, they set
 * BattleView.STAGE_NO and start scene 2, but only when PrefDAO.setCornCountMinus returns true.
 * destroy clears all four listeners and removes the inflated layout.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class LoseView extends ViewBase {

	protected Activity mActivity = null;
	/**
	 * The stage just played, counted from 1. Retry reads the bird at index STAGE_NO - 1 and next
	 * reads the one at index STAGE_NO, so the value must be at least 1 before retry is used.
	 */
	public static int STAGE_NO = 0;

	@Override
	public void setup(Activity act) {
		mActivity = act;

		Resources res = act.getResources();
		ViewGroup root = (ViewGroup) act.findViewById(R.id.container);
		View.inflate(act, R.layout.lose, root);
		Util.setImageSize(act, R.id.child_container, 640, 960);

		// A new MediaPlayer is created for Sound.home each time this screen is set up, set to loop
		// at 40% volume on both channels.
		Sound.home = new Sound._MP(MediaPlayer.create(act, R.raw.home));
		Sound.home._mp.setLooping(true);
		Sound.home._mp.setVolume(0.4f, 0.4f);
		Sound.home.start();
		// Removes BattleView's static mV from the same container this layout was just inflated
		// into.
		root.removeView(BattleView.mV);

		ImageView v = (ImageView) act.findViewById(R.id.back);
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.lose_back);
		mBitmapList.put(R.drawable.lose_back, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 640, 960);

		v = (ImageView) act.findViewById(R.id.lose);
		bm = BitmapFactory.decodeResource(res, R.drawable.lose);
		mBitmapList.put(R.drawable.lose, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 363, 138);

		v = (ImageView) act.findViewById(R.id.word);
		bm = BitmapFactory.decodeResource(res, R.drawable.word);
		mBitmapList.put(R.drawable.word, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 368, 134);

		// All four buttons are sized 120 by 79, and each bitmap is also stored under its drawable
		// id.
		v = (ImageView) act.findViewById(R.id.bt1);
		bm = BitmapFactory.decodeResource(res, R.drawable.result_bt1);
		mBitmapList.put(R.drawable.result_bt1, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 120, 79);

		v = (ImageView) act.findViewById(R.id.bt2);
		bm = BitmapFactory.decodeResource(res, R.drawable.result_bt2);
		mBitmapList.put(R.drawable.result_bt2, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 120, 79);

		v = (ImageView) act.findViewById(R.id.bt4);
		bm = BitmapFactory.decodeResource(res, R.drawable.result_bt4);
		mBitmapList.put(R.drawable.result_bt4, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 120, 79);

		v = (ImageView) act.findViewById(R.id.bt5);
		bm = BitmapFactory.decodeResource(res, R.drawable.result_bt5);
		mBitmapList.put(R.drawable.result_bt5, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 120, 79);

		Util.setImageSize(act, R.id.webview, 640, 100);
		Util.setupWebView(act, R.string.ad_home, 640);

		setupHomeButton();
		setupStageButton();
		setupRetryButton();
		setupNextButton();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Listeners are released before mActivity is set to null, because each release method
		// looks its button up through mActivity.
		releaseHomeButton();
		releaseStageButton();
		releaseRetryButton();
		releaseNextButton();

		ViewGroup v = (ViewGroup) mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup) mActivity.findViewById(R.id.container);
		root.removeView(v);

		mActivity = null;
	}

	private void setupHomeButton() {
		View v = mActivity.findViewById(R.id.bt1);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				MainActivity m = (MainActivity) mActivity;
				m.changeScene(0);
			}
		});
	}

	private void setupStageButton() {
		View v = mActivity.findViewById(R.id.bt2);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				MainActivity m = (MainActivity) mActivity;
				m.changeScene(1);
			}
		});
	}

	private void setupRetryButton() {
		View v = mActivity.findViewById(R.id.bt4);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				// The message view is inflated with no parent; the dialog becomes its container
				// through setView.
				TextView layout = (TextView) mActivity.getLayoutInflater().inflate(R.layout.msg, null);
				// With STAGE_NO 3 the text names the bird at index 2, the entry for stage 3
				// itself, with the cost line on the next line.
				layout.setText(String.format(mActivity.getString(R.string.is_fight),
						Util.mBirdInfo.get(STAGE_NO - 1).get(Util.BIRD))
						+ "\n" + mActivity.getString(R.string.consumption_cost));
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setView(layout);
				builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result of setCornCountMinus decides the outcome. True starts the
						// battle again at the same stage; false leaves this screen up and shows a
						// short no_cost toast.
						if (PrefDAO.setCornCountMinus(mActivity, 1)) {
							BattleView.STAGE_NO = STAGE_NO;
							MainActivity m = (MainActivity) mActivity;
							m.changeScene(2);
						} else {
							Toast.makeText(mActivity, mActivity.getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
						}
					}
				});
				// A null listener on the no button just dismisses the dialog.
				builder.setNegativeButton(mActivity.getString(R.string.no), null);
				builder.create();
				builder.show();
			}
		});
	}

	private void setupNextButton() {
		View v = mActivity.findViewById(R.id.bt5);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				// Next is offered only while STAGE_NO is below PrefDAO's stage count. With a count
				// of 5, STAGE_NO 4 asks about stage 5, and STAGE_NO 5 falls through to the
				// not_clear message.
				if (STAGE_NO < PrefDAO.getStageCount(mActivity)) {
					TextView layout = (TextView) mActivity.getLayoutInflater().inflate(R.layout.msg, null);
					// the next stage is STAGE_NO + 1, whose bird sits at index STAGE_NO
					layout.setText(String.format(mActivity.getString(R.string.is_fight),
							Util.mBirdInfo.get(STAGE_NO).get(Util.BIRD))
							+ "\n" + mActivity.getString(R.string.consumption_cost));
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setView(layout);
					builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (PrefDAO.setCornCountMinus(mActivity, 1)) {
								// The battle opens at STAGE_NO + 1, the stage whose bird the
								// dialog named.
								BattleView.STAGE_NO = STAGE_NO + 1;
								MainActivity m = (MainActivity) mActivity;
								m.changeScene(2);
							} else {
								Toast.makeText(mActivity, mActivity.getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.setNegativeButton(mActivity.getString(R.string.no), null);
					builder.create();
					builder.show();
				} else {
					TextView layout = (TextView) mActivity.getLayoutInflater().inflate(R.layout.msg, null);
					layout.setText(mActivity.getString(R.string.not_clear));
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setView(layout);
					// This dialog has only a yes button with no listener, so it just informs and
					// closes.
					builder.setPositiveButton(mActivity.getString(R.string.yes), null);
					builder.create();
					builder.show();
				}
			}
		});
	}

	private void releaseHomeButton() {
		View v = mActivity.findViewById(R.id.bt1);
		v.setOnClickListener(null);
	}

	private void releaseStageButton() {
		View v = mActivity.findViewById(R.id.bt2);
		v.setOnClickListener(null);
	}

	private void releaseRetryButton() {
		View v = mActivity.findViewById(R.id.bt4);
		v.setOnClickListener(null);
	}

	private void releaseNextButton() {
		View v = mActivity.findViewById(R.id.bt5);
		v.setOnClickListener(null);
	}

}
