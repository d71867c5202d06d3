/*
 * Draws a row of friend images that scrolls right to left over a transparent surface placed on top
 * of other views. The constructor decodes one scaled bitmap for each friend in PrefDAO's count and
 * lines them up side by side, starting just past the right edge. It also builds mRunnable, the
 * frame loop driven through mHandler. Each frame moves every image left, resets the row once the
 * last image is off screen, clears the canvas and draws, with the move and the draw done only
 * while TopView.VISIBLE_FRIENDS is 1. The surface callbacks drop and re-decode the bitmaps and
 * restart the loop.
 */
package tw.talrolor.NekonekoWars.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.fenvilix.lib.Util;

public class FriendsSurface extends SurfaceView implements SurfaceHolder.Callback {
	private Context mContext = null;
	private SurfaceHolder mHolder = null;
	private Handler mHandler = new Handler();
	private Runnable mRunnable = null;
	private Canvas mCanvas = null;
	private int FRIEND = 0;
	private long mWaitTime = 0;
	/**
	 * Target frame length in milliseconds.
	 */
	private final long FRAME = 35;
	private long mStart = 0;
	private int mCnt = 1;

	private Paint mPaint = new Paint();
	private boolean mLoop = true;
	private float mScale = 0;
	private int X = 0;
	private int W = 0;
	private BitmapWrap[] mPiyos = null;

	public FriendsSurface(Context context) {
		super(context);
		setZOrderOnTop(true);
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		mHolder.addCallback(this);
		mContext = context;
		FRIEND = PrefDAO.getFriendCount(mContext);
		mCnt = 1;
		mScale = Util.getScaleSize(context);
		// Screen width in pixels for the 640-unit layout, and the x where the first image starts;
		// at scale 1.5 it is 960.
		W = (int) (640 * mScale);
		mPiyos = new BitmapWrap[FRIEND];
		X = 0;
		for (int i = 0; i < FRIEND; i++) {
			Bitmap b = decodeFriend(i);
			mPiyos[i] = new BitmapWrap(mContext, b);
			// Each image starts at W plus the widths of the images before it. Widths of 50, 60 and
			// 40 give x values of W, W+50 and W+110.
			mPiyos[i]._x = X + W;
			// Subtracting the height from 87 scaled units puts the bottom edge of every image on
			// the same line.
			mPiyos[i]._y = 87 * mScale - b.getHeight();
			mPiyos[i].initDefault();
			X += mPiyos[i].getWidth();
		}

		mRunnable = new Runnable() {
			public void run() {
				try {
					if (mLoop) {
						if (mStart == 0) {
							mStart = System.currentTimeMillis();
						}
						// Frame mCnt is due FRAME * mCnt ms after mStart, so the wait absorbs
						// drift. At mCnt 3 with 80 ms elapsed, the wait is 105 - 80 = 25 ms, and a
						// late frame gets 0 and runs at once.
						mWaitTime = FRAME * mCnt - (System.currentTimeMillis() - mStart);

						if (TopView.VISIBLE_FRIENDS == 1) {
							setView();
						}
						// The canvas is cleared every frame even when nothing is drawn. lockCanvas
						// returns null while no surface is available; the resulting
						// NullPointerException is caught below and ends the chain, because nothing
						// reposts.
						mCanvas = mHolder.lockCanvas();
						mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						if (TopView.VISIBLE_FRIENDS == 1) {
							doDraw();
						}
						mHolder.unlockCanvasAndPost(mCanvas);

						mCnt += 1;
						if (mWaitTime > 0) {
							mHandler.postDelayed(this, mWaitTime);
						} else {
							mHandler.postDelayed(this, 0);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Decodes friend i's image, scaled to the screen and to 34%.
	 */
	private Bitmap decodeFriend(int i) {
		// The drawable name is the friends string followed by the two-digit index i + 1, so i = 0
		// looks up the suffix 01.
		int id = getResources().getIdentifier(mContext.getString(R.string.friends) + String.format("%1$02d",
				i + 1), "drawable", mContext.getPackageName());
		Bitmap b = BitmapFactory.decodeResource(getResources(), id);
		// A 300-pixel-wide image at scale 1.5 becomes (int)(300 * 1.5 * 0.34) = 153 pixels wide.
		return Bitmap.createScaledBitmap(b, (int) (b.getWidth() * mScale * 0.34f), (int) (b.getHeight() * mScale * 0.34f),
				true);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int surface_w, int surface_h) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A surface made again, as on a return to the app, decodes the bitmaps that
		// surfaceDestroyed dropped, as the constructor does.
		for (int i = 0; i < FRIEND; i++) {
			if (mPiyos[i]._bm == null) {
				mPiyos[i]._bm = decodeFriend(i);
			}
		}
		startLoop();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		for (int i = 0; i < mPiyos.length; i++) {
			// The bitmaps are dropped while no surface exists. surfaceCreated decodes them again
			// before the loop restarts, since doDraw needs them set.
			mPiyos[i]._bm = null;
		}
		System.gc();
	}

	public void stopLoop() {
		// The running frame sees mLoop false on its next run and does not post itself again.
		mLoop = false;
	}

	public void startLoop() {
		mLoop = true;
		// Zeroing mStart makes the next frame take a fresh start time, so time spent away is not
		// treated as lag.
		mStart = 0;
		mCnt = 1;
		mHandler.post(mRunnable);
	}

	private void doDraw() {
		for (int i = 0; i < FRIEND; i++) {
			mCanvas.drawBitmap(mPiyos[i]._bm, mPiyos[i]._x, mPiyos[i]._y, mPaint);
		}
	}

	private void setView() {
		for (int i = 0; i < FRIEND; i++) {
			// That is 2 scaled units per frame, or about 57 units a second at 35 ms per frame.
			mPiyos[i]._x -= 2.0f * mScale;
		}

		// The row restarts only when the right edge of the last image is at or left of 0, which
		// means every image has scrolled off.
		if (mPiyos[FRIEND - 1]._x + mPiyos[FRIEND - 1].getWidth() <= 0) {
			for (int i = 0; i < FRIEND; i++) {
				mPiyos[i].setDefault();
			}
		}
	}

}
