/*
 * Shows the help screen. setup inflates the help layout into the container, decodes the background
 * and the two sally button frames into mBitmapList, and places the button near the bottom. A click
 * starts a blink chain: mRunnable waits 50 ms and messages handler, which toggles the frame and
 * reposts until its eighth message calls changeScene(0). destroy detaches the click listener and
 * removes the inflated child_container, so it relies on setup having run.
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

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class HelpView extends ViewBase {

	protected Activity mActivity = null;
	/**
	 * Both handlers come from the no-argument constructor, so they share the looper of the
	 * creating thread; the sleep in mRunnable and each handleMessage call run there in turn.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = null;
	/**
	 * Even counts show sally2 and odd counts show sally1, so the eight steps end on sally1 just
	 * before the scene changes.
	 */
	private int mCount = 0;
	private boolean mBlink = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView v = (ImageView) mActivity.findViewById(R.id.sally_button);
			if (mCount % 2 == 0) {
				v.setImageBitmap(mBitmapList.get(R.drawable.sally2));
			} else {
				v.setImageBitmap(mBitmapList.get(R.drawable.sally1));
			}
			// mCount runs from 0 to 7 during a blink. Clearing mBlink is what allows a new blink
			// to start on the next click.
			if (mCount < 7) {
				mCount += 1;
				mHandler.post(mRunnable);
			} else {
				mCount = 0;
				mBlink = false;
				MainActivity m = (MainActivity) mActivity;
				m.changeScene(0);
			}
		}
	};

	@Override
	public void setup(Activity act) {
		mActivity = act;

		Resources res = act.getResources();
		ViewGroup root = (ViewGroup) act.findViewById(R.id.container);
		View.inflate(act, R.layout.help, root);
		Util.setImageSize(act, R.id.child_container, 640, 960);

		ImageView v = (ImageView) act.findViewById(R.id.back);
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.help_back);
		mBitmapList.put(R.drawable.help_back, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 640, 960);

		v = (ImageView) act.findViewById(R.id.sally_button);
		bm = BitmapFactory.decodeResource(res, R.drawable.sally1);
		mBitmapList.put(R.drawable.sally1, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 293, 76);
		// Places the button at x 0, y 860 in the 640 by 960 layout, so its 76-unit height reaches
		// y 936.
		Util.setPosition(act, v, 0, 860);

		// sally2 goes only into the map; it is the pressed and blink frame.
		bm = BitmapFactory.decodeResource(res, R.drawable.sally2);
		mBitmapList.put(R.drawable.sally2, bm);

		setupBackImage();
	}

	@Override
	public void destroy() {
		super.destroy();
		// The listener is released before mActivity is set to null, because releaseBackImage looks
		// the button up through mActivity.
		releaseBackImage();

		ViewGroup v = (ViewGroup) mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup) mActivity.findViewById(R.id.container);
		root.removeView(v);

		mActivity = null;
	}

	private void setupBackImage() {
		View v = mActivity.findViewById(R.id.sally_button);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// Returning false passes the touch on to the view's own handling, so the click
				// listener below still runs after the frame swap.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setImageBitmap(mBitmapList.get(R.drawable.sally2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setImageBitmap(mBitmapList.get(R.drawable.sally1));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				// mBlink set means a blink is already running. Ignoring the click then stops
				// two chains from overlapping.
				if (!mBlink) {
					mBlink = true;
					mHandler.post(mRunnable);
				}
			}
		});

		mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Each step sleeps 50 ms, so the eight steps delay the scene change by about
					// 400 ms.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};
	}

	private void releaseBackImage() {
		View v = mActivity.findViewById(R.id.sally_button);
		v.setOnClickListener(null);
	}
}
