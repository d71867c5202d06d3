/*
 * Shows the end screen. setup inflates the end layout into the container, starts the end sound,
 * decodes the background and both button frames into mBitmapList, and wires the button. A click on
 * bt1 starts a blink chain: mRunnable waits 50 ms and messages handler, and handler swaps the
 * button frame and posts mRunnable again. The eighth message stops the end sound and calls
 * changeScene(0) instead. destroy detaches the click listener and removes the inflated
 * child_container, so it relies on setup having run first.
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

public class EndView extends ViewBase {

	protected Activity mActivity = null;
	/**
	 * mHandler and handler both use the no-argument constructor, so they share the looper of the
	 * creating thread. The sleep in mRunnable and each handleMessage call therefore run there one
	 * after the other.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = null;
	/**
	 * Even counts show finale_bt02 and odd counts show finale_bt01, so the eight steps 0..7 end on
	 * finale_bt01 just before the scene changes.
	 */
	private int mCount = 0;
	private boolean mBlink = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView v = (ImageView) mActivity.findViewById(R.id.bt1);
			if (mCount % 2 == 0) {
				v.setImageBitmap(mBitmapList.get(R.drawable.finale_bt02));
			} else {
				v.setImageBitmap(mBitmapList.get(R.drawable.finale_bt01));
			}
			// mCount runs from 0 to 7 while blinking. Clearing mBlink here is also what lets a
			// later click start the blink again.
			if (mCount < 7) {
				mCount += 1;
				mHandler.post(mRunnable);
			} else {
				mCount = 0;
				mBlink = false;
				Sound.end.stop();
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
		View.inflate(act, R.layout.end, root);
		Util.setImageSize(act, R.id.child_container, 640, 960);

		// Sound.preloadAll runs before Sound.end.start, and the last step of a blink chain stops
		// Sound.end again.
		Sound.preloadAll(act.getApplicationContext());
		Sound.end.start();

		ImageView v = (ImageView) act.findViewById(R.id.back);
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.finale);
		// Each decoded bitmap is stored in mBitmapList under its drawable id, which is how handler
		// and the touch listener find the frames later.
		mBitmapList.put(R.drawable.finale, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 640, 960);

		v = (ImageView) act.findViewById(R.id.bt1);
		bm = BitmapFactory.decodeResource(res, R.drawable.finale_bt01);
		mBitmapList.put(R.drawable.finale_bt01, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 289, 72);

		// finale_bt02 goes only into the map and not onto a view; it is the pressed and blink
		// frame.
		bm = BitmapFactory.decodeResource(res, R.drawable.finale_bt02);
		mBitmapList.put(R.drawable.finale_bt02, bm);

		Util.setImageSize(act, R.id.webview, 640, 100);
		Util.setupWebView(act, R.string.ad_home, 640);

		setupHomeButton();
	}

	@Override
	public void destroy() {
		super.destroy();
		// The listener is released before mActivity is set to null, because releaseHomeButton
		// looks the button up through mActivity.
		releaseHomeButton();

		ViewGroup v = (ViewGroup) mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup) mActivity.findViewById(R.id.container);
		root.removeView(v);

		mActivity = null;
	}

	private void setupHomeButton() {
		View v = mActivity.findViewById(R.id.bt1);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// Down shows the pressed frame and up restores the normal one. Returning false
				// lets the view go on handling the touch, so the click listener still fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setImageBitmap(mBitmapList.get(R.drawable.finale_bt02));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setImageBitmap(mBitmapList.get(R.drawable.finale_bt01));
				}
				return false;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				// mBlink set means a blink is already running. Ignoring the click then keeps
				// a second chain from being started.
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
					// Each blink step takes about 50 ms plus the message round trip, so eight
					// steps delay the scene change by roughly 400 ms.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};
	}

	private void releaseHomeButton() {
		View v = mActivity.findViewById(R.id.bt1);
		v.setOnClickListener(null);
	}
}
