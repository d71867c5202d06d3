/*
 * Shows one page, numbered by the static PAGE_CNT, with a character picture, a page counter, a
 * name and a description, plus back, previous and next buttons. setup inflates the layout and
 * decodes bitmaps into mBitmapList. It sizes and places each view, and locks any page numbered
 * above the friend count read from PrefDAO. A button click starts a blink: a Runnable posted on
 * mHandler sleeps and then messages its own Handler, which swaps the pressed and normal image and
 * reposts the Runnable until mCount reaches its limit, then asks MainActivity to change scene.
 * destroy detaches the click listeners and removes the inflated container.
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
import android.widget.TextView;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class ZukanView extends ViewBase {
	
	/**
	 * Current page number, static so it keeps its value when this view is destroyed and set up
	 * again; the previous and next buttons keep it in 1 to 12 with wraparound, and setup uses it
	 * to pick the picture, the counter digits and the info entry.
	 */
	static public int PAGE_CNT = 0;

    protected Activity mActivity = null;

    /**
     * Created when the view is constructed, so it is bound to that thread's looper; the three
     * blink runnables are posted here and run one at a time on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable1 = null;
    private Runnable mRunnable2 = null;
    private Runnable mRunnable3 = null;
    /**
     * Blink step counter shared by all three buttons.
     */
    private int mCount = 0;
    /**
     * Set by the click that starts a blink and cleared when it ends; a click only starts an
     * animation, or turns the page, while it is false, so a second click during a blink does
     * neither.
     */
    private boolean mBlink = false;
    /**
     * Friend count read from PrefDAO in setup; any page numbered above it is shown locked.
     */
    private int mFriends = 0;
    
    @Override
    public void setup(Activity act) {
        Bitmap bm;
        mActivity = act;
        
        Resources res = act.getResources();
        ViewGroup root = (ViewGroup)act.findViewById(R.id.container);
        View.inflate(act, R.layout.zukan, root);
        Util.setImageSize(act, R.id.child_container, 640, 960);

        Sound.home.start();
        
        mFriends = PrefDAO.getFriendCount(mActivity);
        
        // 背景
        ImageView v = (ImageView)act.findViewById(R.id.back);
        bm = BitmapFactory.decodeResource(res, R.drawable.zukan_back);
        mBitmapList.put(R.drawable.zukan_back, bm);
        mImageViewList.add(v);
        v.setImageBitmap(bm);
    	Util.setImageSize(act, v, 640, 960);

        // ヒヨイラスト
        v = (ImageView)act.findViewById(R.id.piyo);
        // Builds the drawable name from the piyo_h string plus the page padded to two digits, so
        // page 3 gives the suffix 03, and looks up its resource id by that name.
        int id = res.getIdentifier(act.getString(R.string.piyo_h) + String.format("%1$02d", PAGE_CNT), "drawable", act.getPackageName());
        bm = BitmapFactory.decodeResource(res, id);
        // Every page except page 1 is shrunk to 80 percent, so a 400 by 300 picture becomes 320 by
        // 240; the unscaled bitmap is recycled because only the scaled copy is kept in
        // mBitmapList.
        if ( PAGE_CNT != 1 ) {
	        Bitmap org = bm;
	        bm = Bitmap.createScaledBitmap(
	        		bm, 
	        		(int)(bm.getWidth() * 0.8f), 
	        		(int)(bm.getHeight() * 0.8f), true);
	        org.recycle();
        }
        mBitmapList.put(id, bm);
        mImageViewList.add(v);
        v.setImageBitmap(bm);
        Util.setImageSize(act, v, bm.getWidth(), bm.getHeight());
        // Places the picture so its bottom edge sits at y 444 whatever its scaled height; a 240
        // high picture starts at 204.
        Util.setPosition(act, v, 0, 444 - bm.getHeight());
        
        // A page above the friend count hides the picture and shows the question label instead; a
        // page equal to the count is still shown.
        if ( PAGE_CNT > mFriends  ) {
        	v.setVisibility(ImageView.INVISIBLE);
        } else {
        	v.setVisibility(ImageView.VISIBLE);
        }
        
        if ( PAGE_CNT > mFriends ) {
            TextView v2 = (TextView)act.findViewById(R.id.piyo_q);
            v2.setVisibility(TextView.VISIBLE);
            Util.setPosition(act, v2, 0, 180);
        }
        
        // ヒヨカウンタのレイアウト位置
        LinearLayout l = (LinearLayout)act.findViewById(R.id.cnt_lay);
        Util.setPosition(act, l, 226, 172);
        
    	// The counter draws only the current page number: the ones digit always gets an image, the
    	// tens digit only when it is non-zero, so page 12 draws 2 and 1 while page 7 draws only 7
    	// and leaves piyo_cnt2 as the layout had it.
    	int cnt = PAGE_CNT;
    	
        // ヒヨカウント
    	int d1 = cnt % 10;
    	int d2 = (cnt / 10) % 10;
        
    	v = (ImageView)act.findViewById(R.id.piyo_cnt);
    	id = res.getIdentifier(act.getString(R.string.nw) + d1, "drawable", act.getPackageName());
    	bm = BitmapFactory.decodeResource(res, id);
    	mBitmapList.put(id, bm);
    	mImageViewList.add(v);
    	v.setImageBitmap(bm);
    	Util.setImageSize(act, v, bm.getWidth(), bm.getHeight());
    	
    	if ( d2 > 0 ) {
	    	v = (ImageView)act.findViewById(R.id.piyo_cnt2);
	    	id = res.getIdentifier(act.getString(R.string.nw) + d2, "drawable", act.getPackageName());
	    	bm = BitmapFactory.decodeResource(res, id);
	    	mBitmapList.put(id, bm);
	    	mImageViewList.add(v);
	    	v.setImageBitmap(bm);
	    	Util.setImageSize(act, v, bm.getWidth(), bm.getHeight());
    	}
        
    	// ヒヨカウント / の表示
    	v = (ImageView)act.findViewById(R.id.slash);
    	Util.setImageSize(act, v, 16, 22);
    	
        // ヒヨカウント最大値
    	v = (ImageView)act.findViewById(R.id.piyo_cnt_max);
    	Util.setImageSize(act, v, 21, 22);
    	
        // ヒヨカウント最大値
    	v = (ImageView)act.findViewById(R.id.piyo_cnt_max2);
    	Util.setImageSize(act, v, 21, 22);
        
        // ヒヨの名前
        TextView v2 = (TextView)act.findViewById(R.id.piyo_desc);
        Util.setImageSize(act, v2, 456, 70);
        Util.setPosition(act, v2, 0, 502);
        if ( PAGE_CNT > mFriends  ) {
	        v2.setText("？？？");
        } else {
	        // Info entries are indexed from zero while pages start at 1, so page 1 reads entry 0;
	        // the description is filled only on this branch, so a locked page gets the
	        // question-mark name and no description text from this code.
	        v2.setText((String)Util.mPiyoInfo.get(PAGE_CNT-1).get(Util.FRIEND));
	
            // ヒヨ説明文の表示
            v2 = (TextView)act.findViewById(R.id.piyo_desc2);
            Util.setImageSize(act, v2, 456, 150);
            Util.setPosition(act, v2, 0, 554);
            v2.setText((String)Util.mPiyoInfo.get(PAGE_CNT-1).get(Util.DESC));
        }
        
        // もどるボタン
        v = (ImageView)act.findViewById(R.id.bt2);
        // Both the normal and the pressed image of each button are decoded now; only the normal
        // one is set on the view, and the pressed one is kept in mBitmapList under its drawable id
        // for the touch handler and the blink to swap in.
        bm = BitmapFactory.decodeResource(res, R.drawable.bt2);
        mBitmapList.put(R.drawable.bt2, bm);
        mImageViewList.add(v);
        v.setImageBitmap(bm);
    	Util.setImageSize(act, v, 289, 72);
    	bm = BitmapFactory.decodeResource(res, R.drawable.bt2_2);
    	mBitmapList.put(R.drawable.bt2_2, bm);
        
        // ひとつ前ボタン
        v = (ImageView)act.findViewById(R.id.bt1);
        bm = BitmapFactory.decodeResource(res, R.drawable.bt1);
        mBitmapList.put(R.drawable.bt1, bm);
        mImageViewList.add(v);
        v.setImageBitmap(bm);
    	Util.setImageSize(act, v, 144, 68);
    	bm = BitmapFactory.decodeResource(res, R.drawable.bt1_2);
    	mBitmapList.put(R.drawable.bt1_2, bm);
        
        // 次ボタン
        v = (ImageView)act.findViewById(R.id.bt3);
        bm = BitmapFactory.decodeResource(res, R.drawable.bt3);
        mBitmapList.put(R.drawable.bt3, bm);
        mImageViewList.add(v);
        v.setImageBitmap(bm);
    	Util.setImageSize(act, v, 144, 68);
    	bm = BitmapFactory.decodeResource(res, R.drawable.bt3_2);
    	mBitmapList.put(R.drawable.bt3_2, bm);
    	
    	Util.setImageSize(act, R.id.webview, 640, 100);
    	Util.setupWebView(act, R.string.ad_home, 640);
    	
        // Listeners are attached last, after every button view exists in the inflated layout.
        setupBackButton();
        setupPrevButton();
        setupNextButton();
    }
    
    @Override
    public void destroy() {
    	super.destroy();

    	// Only the click listeners are cleared; the touch listener of the back button stays on its
    	// view, which is then removed with the container.
    	releaseBackButton();
    	releasePrevButton();
    	releaseNextButton();
    	
		// Removes the layout that setup inflated into the container, so a later setup does not add
		// a second copy.
		ViewGroup v = (ViewGroup)mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup)mActivity.findViewById(R.id.container);
		root.removeView(v);

    	mActivity = null;
    }

    private void setupBackButton() {
	    View v = mActivity.findViewById(R.id.bt2);
	    v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView)v;
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					view.setImageBitmap(mBitmapList.get(R.drawable.bt2_2));					
				} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
					view.setImageBitmap(mBitmapList.get(R.drawable.bt2));					
				}
				// Returning false leaves the touch unconsumed, so the view still produces the
				// click handled below after ACTION_UP.
				return false;
			}
	    	
	    });
	    v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				// The touch sound plays on every click, even one that is ignored because a blink
				// is already running.
				if ( !mBlink ) {
					mBlink = true;
					mHandler.post(mRunnable2);
				}
			}
	    });
	    
	    mRunnable2 = new Runnable() {//ボタン点滅アニメーション用です。sleepで指定している時間だけ休んで、その後にhandlerにMessageを送っています。
			public void run() {
	            try {
	                // This pause comes before each step, giving about 50 ms between image swaps.
	                Thread.sleep(50);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            handler2.sendEmptyMessage(0);
			}
	    };	    
    }
    private void setupPrevButton() {
	    View v = mActivity.findViewById(R.id.bt1);
	    v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				if ( mBlink ) {
					return;
				}
				mBlink = true;
				mHandler.post(mRunnable1);
				// Page 1 wraps back to page 12. PAGE_CNT changes at the click while the blink
				// still runs; the scene change comes only when the blink ends.
				if ( PAGE_CNT == 1 ) {
					PAGE_CNT = 12;
				} else {
					PAGE_CNT--;
				}
			}
	    });

	    mRunnable1 = new Runnable() {//ボタン点滅アニメーション用です。sleepで指定している時間だけ休んで、その後にhandlerにMessageを送っています。
			public void run() {
	            try {
	                Thread.sleep(50);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            handler1.sendEmptyMessage(0);						
			}
	    };	    
    }
    private void setupNextButton() {
	    View v = mActivity.findViewById(R.id.bt3);
	    v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.touch.play();
				if ( mBlink ) {
					return;
				}
				mBlink = true;
				mHandler.post(mRunnable3);
				// Page 12 wraps to page 1, otherwise the page advances by one, so 11 becomes 12.
				if ( PAGE_CNT < 12 ) {
					PAGE_CNT++;
				} else {
					PAGE_CNT = 1;
				}
			}
	    });

	    mRunnable3 = new Runnable() {//ボタン点滅アニメーション用です。sleepで指定している時間だけ休んで、その後にhandlerにMessageを送っています。
			public void run() {
	            try {
	                Thread.sleep(50);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            handler3.sendEmptyMessage(0);						
			}
	    };	    
    }
    private void releaseBackButton() {
	    View v = mActivity.findViewById(R.id.bt2);
	    v.setOnClickListener(null);
    }
    private void releasePrevButton() {
	    View v = mActivity.findViewById(R.id.bt1);
	    v.setOnClickListener(null);
    }
    private void releaseNextButton() {
	    View v = mActivity.findViewById(R.id.bt3);
	    v.setOnClickListener(null);
    }

    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ImageView v = (ImageView)mActivity.findViewById(R.id.bt2);
        	// Even steps show the pressed image and odd steps the normal one, so with steps 0 to 7
        	// the button blinks four times and ends on its normal image.
        	if ( mCount % 2 == 0 ) {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt2_2));
        	} else {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt2));
        	}
        	// Steps 0 to 7 take eight passes, about 400 ms of sleeps in all, before mCount and
        	// mBlink are reset for the next click and the scene changes to 0.
        	if ( mCount < 7 ) { 
        		mCount++;
        		mHandler.post(mRunnable2);
        	} else {
        		mCount = 0;
        		mBlink = false;
		        MainActivity m = (MainActivity)mActivity;
		        m.changeScene(0);
        	}
        }
    };
    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ImageView v = (ImageView)mActivity.findViewById(R.id.bt1);
        	if ( mCount % 2 == 0 ) {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt1_2));
        	} else {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt1));
        	}
        	// Previous and next use six steps, 0 to 5, so they blink three times, end on the
        	// normal image and take about 300 ms of sleeps before scene 6.
        	if ( mCount < 5 ) { 
        		mCount++;
        		mHandler.post(mRunnable1);
        	} else {
        		mCount = 0;
        		mBlink = false;
		        ((MainActivity)mActivity).changeScene(6);
        	}
        }
    };
    private Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ImageView v = (ImageView)mActivity.findViewById(R.id.bt3);
        	if ( mCount % 2 == 0 ) {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt3_2));
        	} else {
	        	v.setImageBitmap(mBitmapList.get(R.drawable.bt3));
        	}
        	if ( mCount < 5 ) { 
        		mCount++;
        		mHandler.post(mRunnable3);
        	} else {
        		// Resetting mCount here matters because all three buttons share it; a leftover
        		// value would shorten the next blink.
        		mCount = 0;
        		mBlink = false;
		        ((MainActivity)mActivity).changeScene(6);
        	}
        }
    };
}
