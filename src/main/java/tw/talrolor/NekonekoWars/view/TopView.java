/*
 * Builds the home screen and keeps it live. setup inflates the layout, decodes every image into
 * the inherited bitmap map, and places views on a 640x960 grid through Util. It draws the bird
 * count, HP and corn count as digit images and starts a once-a-second countdown to the next corn,
 * based on a home time stored through PrefDAO. Four buttons swap between pressed and normal images
 * on touch, and blink on click before changing scene or closing the help overlay. mHandler,
 * mCount, mBlink and mLoop are shared by all of this, and destroy stops it and detaches the
 * layout.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class TopView extends ViewBase {

	/**
	 * When 1 at setup, the help overlay and its second start button are prepared and the flag is
	 * reset to 0, so one request shows the overlay once.
	 */
	public static int VISIBLE_HELP = 0;
	/**
	 * Set to 1 at setup when no help overlay is prepared, and again when the second start button
	 * closes the overlay; this class never sets it back to 0.
	 */
	public static int VISIBLE_FRIENDS = 0;
	protected Activity mActivity = null;
	/**
	 * Queue for the countdown runnable and for the blink runnables; destroy empties it.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = null;
	private Runnable mRunnable2 = null;
	private Runnable mRunnable3 = null;
	private Runnable mRunnable4 = null;
	private Runnable mRunnable6 = null;
	
	private int mCount = 0;
	// Set by the tap that starts a blink and cleared when it ends, so no second blink starts
	// before the first step has raised mCount.
	private boolean mBlink = false;
	/**
	 * While true, the countdown runnable reposts itself every second. It is cleared when corn
	 * reaches its maximum, when a blink leads to another scene, and on destroy.
	 */
	private boolean mLoop = true;
	private FriendsSurface mSurface = null;

	@Override
	public void setup(Activity act) {
		mActivity = act;
		mLoop = true;
		
		Resources res = act.getResources();
		ViewGroup root = (ViewGroup)act.findViewById(R.id.container);
		View.inflate(act, R.layout.top, root);
		
		Util.setImageSize(act, R.id.child_container, 640, 960);
		Sound.home.start();
		
		if (VISIBLE_HELP == 1) {
			VISIBLE_HELP = 0;
			RelativeLayout r = (RelativeLayout)act.findViewById(R.id.help_lay);
		    // Returning true consumes every touch on the overlay, so taps do not reach the buttons
		    // beneath it.
		    r.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
	    	});

			ImageView iv;
			iv = (ImageView)act.findViewById(R.id.help);
			Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.help_back);
			mBitmapList.put(R.drawable.help_back, bm);
			mImageViewList.add(iv);
			iv.setImageBitmap(bm);
			Util.setImageSize(act, iv, 640, 960);
			
			iv = (ImageView)act.findViewById(R.id.sally_button2);
			bm = BitmapFactory.decodeResource(res, R.drawable.sally1);
			mBitmapList.put(R.drawable.sally1, bm);
			mImageViewList.add(iv);
			iv.setImageBitmap(bm);
			Util.setImageSize(act, iv, 293, 76);
			Util.setPosition(act, iv, 0, 860);
		} else {
			// Reached only when no help overlay is prepared on this setup.
			VISIBLE_FRIENDS = 1;
		}

		ImageView iv = (ImageView)act.findViewById(R.id.title);
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.main_title);
		mBitmapList.put(R.drawable.main_title, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, 508, 243);
		Util.setPosition(act, iv, 0, 76);

		iv = (ImageView)act.findViewById(R.id.sally_button);
		bm = BitmapFactory.decodeResource(res, R.drawable.sally1);
		mBitmapList.put(R.drawable.sally1, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, 293, 76);
		// The pressed image is decoded here but shown only by the touch listener and the blink
		// handler, which read it from the map.
		bm = BitmapFactory.decodeResource(res, R.drawable.sally2);
		mBitmapList.put(R.drawable.sally2, bm);
		
		iv = (ImageView)act.findViewById(R.id.zukan_button);
		bm = BitmapFactory.decodeResource(res, R.drawable.zukan1);
		mBitmapList.put(R.drawable.zukan1, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, 152, 76);
		Util.setPosition(act, iv, 6, 0);
		bm = BitmapFactory.decodeResource(res, R.drawable.zukan2);
		mBitmapList.put(R.drawable.zukan2, bm);

		iv = (ImageView)act.findViewById(R.id.help_button);
		bm = BitmapFactory.decodeResource(res, R.drawable.help1);
		mBitmapList.put(R.drawable.help1, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, 152, 76);
		Util.setPosition(act, iv, 482, 0);
		bm = BitmapFactory.decodeResource(res, R.drawable.help2);
		mBitmapList.put(R.drawable.help2, bm);
		
		RelativeLayout friendsLay = (RelativeLayout)act.findViewById(R.id.friends_lay);
		Util.setImageSize(act, friendsLay, 580, 86);
		Util.setPosition(act, friendsLay, 0, 566);
		
		LinearLayout friends = (LinearLayout)act.findViewById(R.id.friends);
		mSurface = new FriendsSurface(act);
		friends.addView(mSurface);
		
		
		iv = (ImageView)act.findViewById(R.id.teki);
		Util.setImageSize(act, iv, 28, 27);
		Util.setPosition(act, iv, 74, 670);
		
		
		// The bird count shows stages before the current one, or the full total once the stage
		// count equals the bird total. For example, a stage count of 13 gives 12, drawn as digits
		// 2 and 1.
		int cnt = PrefDAO.getStageCount(act) - 1;
		if (PrefDAO.getStageCount(act) == Util.mBirdInfo.size()) {
			cnt = Util.mBirdInfo.size();
		}
		int val1 = cnt % 10;
		int val2 = (cnt / 10) % 10;
		
		RelativeLayout birdCountLay = (RelativeLayout)act.findViewById(R.id.bird_count);
		Util.setImageSize(act, birdCountLay, 88, 30);
		Util.setPosition(act, birdCountLay, 104, 666);
		
		iv = (ImageView)act.findViewById(R.id.bird_count1);
		// Digit images are found by a resource name built from the R.string.n text plus the digit.
		// This needs every digit 0 to 9 to exist under that name.
		int id = res.getIdentifier(act.getString(R.string.n) + val1, "drawable", act.getPackageName());
		bm = BitmapFactory.decodeResource(res, id);
		mBitmapList.put(id, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		
		// The tens digit view gets an image only when the tens digit is nonzero. For example, 7
		// shows a single digit.
		if (val2 > 0) {
			iv = (ImageView)act.findViewById(R.id.bird_count2);
			id = res.getIdentifier(act.getString(R.string.n) + val2, "drawable", act.getPackageName());
			bm = BitmapFactory.decodeResource(res, id);
			mBitmapList.put(id, bm);
			mImageViewList.add(iv);
			iv.setImageBitmap(bm);
			Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		}
		
		iv = (ImageView)act.findViewById(R.id.bird_count_hiki);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 25, 25);
		
		
		cnt = Util.mBirdInfo.size();
		val1 = cnt % 10;
		val2 = (cnt / 10) % 10;
		
		LinearLayout birdCountMaxLay = (LinearLayout)act.findViewById(R.id.bird_count_max);
		Util.setImageSize(act, birdCountMaxLay, 100, 30);
		Util.setPosition(act, birdCountMaxLay, 194, 666);
		
		iv = (ImageView)act.findViewById(R.id.bird_count_max1);
		id = res.getIdentifier(act.getString(R.string.n) + val1, "drawable", act.getPackageName());
		bm = BitmapFactory.decodeResource(res, id);
		mBitmapList.put(id, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());

		if (val2 > 0) {
			iv = (ImageView)act.findViewById(R.id.bird_count_max2);
			id = res.getIdentifier(act.getString(R.string.n) + val2, "drawable", act.getPackageName());
			bm = BitmapFactory.decodeResource(res, id);
			mBitmapList.put(id, bm);
			mImageViewList.add(iv);
			iv.setImageBitmap(bm);
			Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		}
		
		iv = (ImageView)act.findViewById(R.id.bird_count_slash);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 18, 27);
		
		iv = (ImageView)act.findViewById(R.id.bird_count_max_hiki);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 25, 25);
		
		
		iv = (ImageView)act.findViewById(R.id.hp_str);
		Util.setImageSize(act, iv, 59, 24);
		Util.setPosition(act, iv, 394, 671);
		
		// HP is split into four decimal digits. The first three views are always filled, so 45 is
		// drawn as 0, 4, 5. The thousands view is filled only when that digit is nonzero.
		cnt = PrefDAO.getPiyoHP(act);
		val1 = (cnt) % 10;
		val2 = (cnt/10) % 10;
		int val3 = (cnt/100) % 10;
		int val4 = (cnt/1000) % 10;
		
		RelativeLayout hpLay = (RelativeLayout)act.findViewById(R.id.hp);
		Util.setImageSize(act, hpLay, 140, 30);
		Util.setPosition(act, hpLay, 428, 670);
		iv = (ImageView)act.findViewById(R.id.hp1);
		id = res.getIdentifier(act.getString(R.string.n) + val1, "drawable", act.getPackageName());
		bm = BitmapFactory.decodeResource(res, id);
		mBitmapList.put(id, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());

		iv = (ImageView)act.findViewById(R.id.hp2);
		id = res.getIdentifier(act.getString(R.string.n) + val2, "drawable", act.getPackageName());
		bm = BitmapFactory.decodeResource(res, id);
		mBitmapList.put(id, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		
		iv = (ImageView)act.findViewById(R.id.hp3);
		id = res.getIdentifier(act.getString(R.string.n) + val3, "drawable", act.getPackageName());
		bm = BitmapFactory.decodeResource(res, id);
		mBitmapList.put(id, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(bm);
		Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		
		if (val4 > 0) {
			iv = (ImageView)act.findViewById(R.id.hp4);
			id = res.getIdentifier(act.getString(R.string.n) + val4, "drawable", act.getPackageName());
			bm = BitmapFactory.decodeResource(res, id);
			mBitmapList.put(id, bm);
			mImageViewList.add(iv);
			iv.setImageBitmap(bm);
			Util.setImageSize(act, iv, bm.getWidth(), bm.getHeight());
		}
		
		RelativeLayout cornTimeLay = (RelativeLayout)act.findViewById(R.id.corn_time);
		Util.setImageSize(act, cornTimeLay, 240, 30);
		Util.setPosition(act, cornTimeLay, 348, 717);
		// These three digit views get images only from the countdown runnable.
		iv = (ImageView)act.findViewById(R.id.corn_time1);
		mImageViewList.add(iv);
		iv = (ImageView)act.findViewById(R.id.corn_time2);
		mImageViewList.add(iv);
		iv = (ImageView)act.findViewById(R.id.corn_time3);
		mImageViewList.add(iv);
		
		iv = (ImageView)act.findViewById(R.id.corn_time_c);
		bm = BitmapFactory.decodeResource(res, R.drawable.nwc);
		mBitmapList.put(R.drawable.nwc, bm);
		mImageViewList.add(iv);
		iv.setImageBitmap(mBitmapList.get(R.drawable.nwc));
		Util.setImageSize(mActivity, iv, bm.getWidth(), bm.getHeight());
		
		iv = (ImageView)act.findViewById(R.id.corn_time_str);
		bm = BitmapFactory.decodeResource(res, R.drawable.nw_str);
		mBitmapList.put(R.drawable.nw_str, bm);
		mImageViewList.add(iv);
		// Kept in the map for the maximum state, where it replaces the countdown label.
		bm = BitmapFactory.decodeResource(res, R.drawable.nw_max);
		mBitmapList.put(R.drawable.nw_max, bm);
		
		
		// Preloads the ten countdown digits. The runnable only reads them from mBitmapList and
		// never decodes them.
		for (int i = 0; i < 10; i++) {
			id = res.getIdentifier(act.getString(R.string.nw) + i, "drawable", act.getPackageName());
			bm = BitmapFactory.decodeResource(res, id);
			mBitmapList.put(id, bm);
		}
		
		// one corn per 5 minutes
		long time_old = PrefDAO.getHomeTime(act);
		long time_now = System.currentTimeMillis();
		long time_diff = time_now - time_old;
		// Whole 300000 ms periods since the stored home time become new corn, and the remainder is
		// progress toward the next one. For example, 11 minutes gives corn_cnt 2 and corn_time
		// 60000.
		int corn_cnt = (int)(time_diff / 300000L);
		long corn_time = time_diff % 300000L;
		if (PrefDAO.isCornMax(act)) {
			mLoop = false;
		} else {
			mLoop = true;
		}
		// The stored time moves forward by whole periods only, so the 60000 ms of partial progress
		// in the example carries into the countdown.
		PrefDAO.setHomeTime(act, time_now - corn_time);
		
		if (corn_cnt > 0) {
			// A true result from setCornCount is treated as corn reaching its maximum, so the
			// countdown is not started and the max label is shown.
			boolean flg = PrefDAO.setCornCount(act, corn_cnt, 0);
			if (flg) {
				// max
				mLoop = false;
				ImageView corn_time_str = (ImageView)act.findViewById(R.id.corn_time_str);
				corn_time_str.setImageBitmap(mBitmapList.get(R.drawable.nw_max));
				Util.setImageSize(mActivity, corn_time_str, 134, 22);
			}
		} else if (PrefDAO.isCornMax(act)) {
			mLoop = false;
			ImageView corn_time_str = (ImageView)act.findViewById(R.id.corn_time_str);
			corn_time_str.setImageBitmap(mBitmapList.get(R.drawable.nw_max));
			Util.setImageSize(mActivity, corn_time_str, 134, 22);
		}
		
		// Runs once per second. It shows the minutes and seconds left until the next corn and
		// grants corn when a period has passed.
		mRunnable2 = new Runnable() {
			public void run() {
				long time_now2 = System.currentTimeMillis();
				long time_old2 = PrefDAO.getHomeTime(mActivity);
				long time_diff2 = time_now2 - time_old2;
				// The time left is 300 seconds minus whole elapsed seconds. For example, 75 s
				// elapsed gives time 225, m 3 and v1 45, so the digits shown are 3, then 4 and 5.
				int time = (int)(300L - (time_diff2 / 1000));
				int v1 = time % 60;
				int v1_2 = v1 / 10;
				int v1_1 = v1 % 10;
				int m = Math.abs(time / 60);
				
				// Corn is granted only once elapsed time exceeds 300999 ms. At 300500 ms, time is
				// 0 and the display reads 0 00. At 301500 ms, corn is added and the stored time
				// restarts from now.
				if (time_diff2 > 300999L) {
					boolean flg = PrefDAO.setCornCount(mActivity, 1, 0);
					
					if (flg) {
						// max
						mLoop = false;
						ImageView corn_time_str = (ImageView)mActivity.findViewById(R.id.corn_time_str);
						corn_time_str.setImageBitmap(mBitmapList.get(R.drawable.nw_max));
						Util.setImageSize(mActivity, corn_time_str, 134, 22);
						
						ImageView corn_time_c = (ImageView)mActivity.findViewById(R.id.corn_time_c);
						corn_time_c.setVisibility(View.GONE);
						
						ImageView corn_time1 = (ImageView)mActivity.findViewById(R.id.corn_time1);
						corn_time1.setVisibility(View.GONE);
						ImageView corn_time2 = (ImageView)mActivity.findViewById(R.id.corn_time2);
						corn_time2.setVisibility(View.GONE);
						ImageView corn_time3 = (ImageView)mActivity.findViewById(R.id.corn_time3);
						corn_time3.setVisibility(View.GONE);
					}
					
					PrefDAO.setHomeTime(mActivity, System.currentTimeMillis());
					// Refreshes the corn count digits after the grant.
					setCornCount();
				}

				if (mLoop) {
					
					// The digit lookup only covers 0 to 9. Ticks with negative time left are
					// skipped, and the previous digits stay on screen.
					if (m < 10 && time >= 0) {
						ImageView corn_time_str = (ImageView)mActivity.findViewById(R.id.corn_time_str);
						corn_time_str.setImageBitmap(mBitmapList.get(R.drawable.nw_str));
						Util.setImageSize(mActivity, corn_time_str, 140, 26);
						
						ImageView corn_time_c = (ImageView)mActivity.findViewById(R.id.corn_time_c);
						corn_time_c.setVisibility(View.VISIBLE);
						
						int id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.nw) + v1_1, "drawable", mActivity.getPackageName());
						ImageView corn_time1 = (ImageView)mActivity.findViewById(R.id.corn_time1);
						Bitmap bm = mBitmapList.get(id);
						corn_time1.setImageBitmap(bm);
						Util.setImageSize(mActivity, corn_time1, bm.getWidth(), bm.getHeight());
						corn_time1.setVisibility(View.VISIBLE);
						
						id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.nw) + v1_2, "drawable", mActivity.getPackageName());
						ImageView corn_time2 = (ImageView)mActivity.findViewById(R.id.corn_time2);
						bm = mBitmapList.get(id);
						corn_time2.setImageBitmap(bm);
						Util.setImageSize(mActivity, corn_time2, bm.getWidth(), bm.getHeight());
						corn_time2.setVisibility(View.VISIBLE);
						
						id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.nw) + m, "drawable", mActivity.getPackageName());
						ImageView corn_time3 = (ImageView)mActivity.findViewById(R.id.corn_time3);
						bm = mBitmapList.get(id);
						corn_time3.setImageBitmap(bm);
						Util.setImageSize(mActivity, corn_time3, bm.getWidth(), bm.getHeight());
						corn_time3.setVisibility(View.VISIBLE);
					}
					
					// Reposts only while mLoop holds, so clearing mLoop ends the countdown after
					// the current tick.
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		if (mLoop) {
			// Queued with no delay rather than run inline, so the first tick happens after setup
			// returns.
			mHandler.postDelayed(mRunnable2, 0);
		}
		
		
		
		iv = (ImageView)mActivity.findViewById(R.id.corn);
		Util.setImageSize(act, iv, 71, 24);
		Util.setPosition(act, iv, 54, 720);
		
		RelativeLayout cornCountLay = (RelativeLayout)act.findViewById(R.id.corn_count);
		Util.setImageSize(act, cornCountLay, 164, 30);
		Util.setPosition(act, cornCountLay, 128, 715);
		iv = (ImageView)mActivity.findViewById(R.id.corn_count1);
		mImageViewList.add(iv);
		iv = (ImageView)mActivity.findViewById(R.id.corn_count2);
		mImageViewList.add(iv);
		iv = (ImageView)mActivity.findViewById(R.id.corn_count_max1);
		mImageViewList.add(iv);
		iv = (ImageView)mActivity.findViewById(R.id.corn_count_max2);
		mImageViewList.add(iv);
		// Preloads the count digits that setCornCount reads from the map. This must come before
		// the call at the end of setup.
		for (int i = 0; i < 10; i++) {
			id = res.getIdentifier(act.getString(R.string.n) + i, "drawable", act.getPackageName());
			bm = BitmapFactory.decodeResource(res, id);
			mBitmapList.put(id, bm);
		}
		
		iv = (ImageView)act.findViewById(R.id.corn_count_co);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 20, 21);
		
		iv = (ImageView)act.findViewById(R.id.corn_slash);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 18, 27);
		iv = (ImageView)act.findViewById(R.id.corn_count_max_co);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 20, 21);
		
		
		// Fills the corn count and its maximum for the first time.
		setCornCount();
		

		Util.setImageSize(act, R.id.webview, 640, 100);
		// Loads the ad view into the 640x100 webview strip.
		Util.setupWebView(act, R.string.ad_home, 640);
		
		// Each setup method both installs listeners and creates the runnable its click posts.
		// Clicks can only arrive after setup returns, so each runnable already exists by then.
		setupStartButton();
		setupStartButton2();
		setupZukanButton();
		setupHelpButton();
	}
	
	/**
	 * Calls super.destroy first, then detaches child_container from container. mActivity is
	 * cleared last, because the earlier steps still look views up through it.
	 */
	@Override
	public void destroy() {
		super.destroy();
		// Cleared, and the pending countdown run and blink steps dropped, so they do not run after
		// the views are removed.
		mLoop = false;
		mHandler.removeCallbacksAndMessages(null);
		// Only the first start button loses its click listener here.
		releaseStartButton();
		ViewGroup v = (ViewGroup)mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup)mActivity.findViewById(R.id.container);
		root.removeView(v);
		
		mActivity = null;
	}
	
	/**
	 * Draws the current corn count and the corn maximum as digit images from mBitmapList. Each is
	 * split into ones and tens, and a tens view changes only when that digit is nonzero. The n
	 * digits must already be loaded into the map.
	 */
	private void setCornCount() {
		int cnt = PrefDAO.getCornCount(mActivity);
		int val1 = cnt % 10;
		int val2 = (cnt / 10) % 10;
		
		ImageView corn_count1 = (ImageView)mActivity.findViewById(R.id.corn_count1);
		int id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.n) + val1,
				"drawable", mActivity.getPackageName());
		Bitmap bm = mBitmapList.get(id);
		corn_count1.setImageBitmap(bm);
		Util.setImageSize(mActivity, corn_count1, bm.getWidth(), bm.getHeight());
		
		if (val2 > 0) {
			ImageView corn_count2 = (ImageView)mActivity.findViewById(R.id.corn_count2);
			id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.n) + val2,
					"drawable", mActivity.getPackageName());
			bm = mBitmapList.get(id);
			corn_count2.setImageBitmap(bm);
			Util.setImageSize(mActivity, corn_count2, bm.getWidth(), bm.getHeight());
		}
		
		// The maximum comes from the mPiyoInfo entry at friend count minus 1, read under CORN_MAX
		// and cast to Integer. A friend count of 3, for example, reads entry 2.
		cnt = (Integer)Util.mPiyoInfo.get(PrefDAO.getFriendCount(mActivity) - 1).get(Util.CORN_MAX);
		val1 = cnt % 10;
		val2 = (cnt / 10) % 10;
		
		ImageView corn_count_max1 = (ImageView)mActivity.findViewById(R.id.corn_count_max1);
		id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.n) + val1,
				"drawable", mActivity.getPackageName());
		Bitmap bm2 = mBitmapList.get(id);
		corn_count_max1.setImageBitmap(bm2);
		Util.setImageSize(mActivity, corn_count_max1, bm2.getWidth(), bm2.getHeight());
		
		if (val2 > 0) {
			ImageView corn_count_max2 = (ImageView)mActivity.findViewById(R.id.corn_count_max2);
			id = mActivity.getResources().getIdentifier(mActivity.getString(R.string.n) + val2,
					"drawable", mActivity.getPackageName());
			bm2 = mBitmapList.get(id);
			corn_count_max2.setImageBitmap(bm2);
			Util.setImageSize(mActivity, corn_count_max2, bm2.getWidth(), bm2.getHeight());
		}
	}

	// スタートボタン
	private void setupStartButton() {
		View v = mActivity.findViewById(R.id.sally_button);
		// Returning false leaves the event to the click listener, so a tap both swaps the image
		// and triggers onClick.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.sally2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.sally1));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				// mCount and mBlink are shared by all four buttons; while a blink is running, a
				// second press is ignored until it finishes.
				if (!mBlink) {
					mBlink = true;
					mHandler.post(mRunnable);
				}
			}
		});
		
		// Each step sleeps 50 ms on the handler's thread, then messages handler, which sets the
		// blink pace.
		mRunnable = new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};
	}

	/**
	 * Draws one blink frame per message: sally2 on even mCount, sally1 on odd.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView)mActivity.findViewById(R.id.sally_button);
			
			if (mCount % 2 == 0) {
				iv.setImageBitmap(mBitmapList.get(R.drawable.sally2));
			} else {
				iv.setImageBitmap(mBitmapList.get(R.drawable.sally1));
			}
			
			// mCount runs from 0 to 7, so there are eight frames, about 400 ms, before the scene
			// change.
			if (mCount < 7) {
				mCount++;
				mHandler.post(mRunnable);
			} else {
				mCount = 0;
				mBlink = false;
				// Stops the countdown before leaving for scene 1.
				mLoop = false;
				((MainActivity)mActivity).changeScene(1);
			}
		}
	};
	
	// ずかんボタン
	private void setupZukanButton() {
		View v = mActivity.findViewById(R.id.zukan_button);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.zukan2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.zukan1));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				if (!mBlink) {
					mBlink = true;
					mHandler.post(mRunnable3);
				}
			}
		});
		
		mRunnable3 = new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				handler3.sendEmptyMessage(0);
			}
		};
	}

	/**
	 * Blink handler for the zukan button. It alternates zukan2 and zukan1 by mCount parity.
	 */
	private Handler handler3 = new Handler() {
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView)mActivity.findViewById(R.id.zukan_button);
			
			if (mCount % 2 == 0) {
				iv.setImageBitmap(mBitmapList.get(R.drawable.zukan2));
			} else {
				iv.setImageBitmap(mBitmapList.get(R.drawable.zukan1));
			}
			
			// Six frames, with mCount 0 to 5.
			if (mCount < 5) {
				mCount++;
				mHandler.post(mRunnable3);
			} else {
				mCount = 0;
				mBlink = false;
				mLoop = false;
				// Passes the current friend count to ZukanView before switching to scene 6.
				ZukanView.PAGE_CNT = PrefDAO.getFriendCount(mActivity);
				((MainActivity)mActivity).changeScene(6);
			}
		}
	};

	// ヘルプボタン
	private void setupHelpButton() {
		View v = mActivity.findViewById(R.id.help_button);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.help2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.help1));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				if (!mBlink) {
					mBlink = true;
					mHandler.post(mRunnable4);
				}
			}
		});
		
		mRunnable4 = new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				handler4.sendEmptyMessage(0);
			}
		};
	}

	/**
	 * Blink handler for the help button. It alternates help2 and help1 and, after six frames,
	 * stops the countdown and switches to scene 7.
	 */
	private Handler handler4 = new Handler() {
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView)mActivity.findViewById(R.id.help_button);
			
			if (mCount % 2 == 0) {
				iv.setImageBitmap(mBitmapList.get(R.drawable.help2));
			} else {
				iv.setImageBitmap(mBitmapList.get(R.drawable.help1));
			}
			
			if (mCount < 5) {
				mCount++;
				mHandler.post(mRunnable4);
			} else {
				mCount = 0;
				mBlink = false;
				mLoop = false;
				((MainActivity)mActivity).changeScene(7);
			}
		}
	};
	
	// スタートボタン2
	private void setupStartButton2() {
		View v = mActivity.findViewById(R.id.sally_button2);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.sally2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					iv.setImageBitmap(mBitmapList.get(R.drawable.sally1));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				if (!mBlink) {
					mBlink = true;
					mHandler.post(mRunnable6);
				}
			}
		});
		
		mRunnable6 = new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				handler6.sendEmptyMessage(0);
			}
		};
	}

	/**
	 * Blink handler for the second start button. It runs eight frames like the main start button
	 * but stays on this screen.
	 */
	private Handler handler6 = new Handler() {
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView)mActivity.findViewById(R.id.sally_button2);
			
			if (mCount % 2 == 0) {
				iv.setImageBitmap(mBitmapList.get(R.drawable.sally2));
			} else {
				iv.setImageBitmap(mBitmapList.get(R.drawable.sally1));
			}
			
			if (mCount < 7) {
				mCount++;
				mHandler.post(mRunnable6);
			} else {
				mCount = 0;
				// mLoop is left unchanged here, so the corn countdown keeps running after the
				// overlay closes.
				mBlink = false;
				
				// Hiding help_lay removes the overlay that was consuming touches, and the home
				// buttons become reachable.
				mActivity.findViewById(R.id.help_lay).setVisibility(View.INVISIBLE);

				VISIBLE_FRIENDS = 1;
			}
			
		}
	};

	private void releaseStartButton() {
		View v = mActivity.findViewById(R.id.sally_button);
		v.setOnClickListener(null);
	}
}
