/*
 * Runs one battle screen. setup inflates the battle layout, loads the stage background and
 * buttons, reads the bird's HP for STAGE_NO from Util.mBirdInfo and the player's HP from PrefDAO,
 * and adds a PiyoSurface built with a reference to this view. The public attack and recovery
 * methods each change an HP value, its "hp/max" text and its 0–100 progress bar. piyoWin writes
 * stage, friend and HP progress to PrefDAO and switches to scene 3, and birdWin switches to scene
 * 4. Static fields share battle state with other classes, so STAGE_NO must be set before setup
 * runs.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.ItemActivity;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class BattleView
extends ViewBase {
	/**
	 * 1-based: every lookup reads Util.mBirdInfo.get(STAGE_NO - 1), so a value below 1 makes setup
	 * throw.
	 */
	public static int		STAGE_NO = 0;			// ステージNo

	/**
	 * Static so other classes can read the player's HP; setup resets both values to the stored
	 * maximum from PrefDAO.
	 */
	public static int		mPiyo_hp = 0;
	public static int		mPiyo_hp_max = 0;
	public static PiyoSurface mPiyoSurface = null;
	public static int		mThree = 0;
	/**
	 * ATTACK_P, ATTACK_B and RECOVERY_P keep the last damage or heal amount computed here, so
	 * other classes can read it after the call.
	 */
	public static int		ATTACK_P = 0;
	public static int		ATTACK_B = 0;
	public static int		RECOVERY_P = 0;
	/**
	 * Set to 1 when the item screen opens, and the item button does nothing while it is nonzero;
	 * nothing in this class sets it back to 0.
	 */
	public static int		mItem = 0;
	public static ViewGroup	mV = null;
	public static ViewGroup	mRoot = null;

    protected Activity		mActivity = null;

    /**
     * Queues the bar-animation runnable and the delayed scene change after a win; birdWin and the
     * quit dialog set it to null.
     */
    private Handler			mHandler = new Handler();
    private Runnable		mRunnable = null;

    /**
     * Frame counter for the opening bar animation, from 0 to 20.
     */
    private int				mCount = 0;
    private int				mBird_hp = 0;
    private int				mBird_hp_max = 0;
    private Random			mRandom = new Random();
    /**
     * mProgressPiyo and mProgressBird hold remaining HP as a fraction from 0 to 1, and bars show
     * it times 100.
     */
    private float			mProgressPiyo = 0;
    private float			mProgressBird = 0;
    private int				mBoss = 0;
    /**
     * Bar value during the opening fill animation, raised by 5 each frame.
     */
    private int				mProgressCnt = 0;
    /**
     * Set to 1 only when the player confirms quitting, which makes destroy remove the battle
     * layout.
     */
    private int				mYameru = 0;
    
    /**
     * Each message draws one frame of the opening animation. Both bars get mProgressCnt, which
     * then rises by 5, and mRunnable is reposted while mCount < 20. Trace: message k sets 5·(k−1),
     * so the 21st message sets 100, resets both counters and calls startTalk.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		try {
    			ProgressBar mPb = (ProgressBar)mActivity.findViewById(R.id.bird_hp_bar);
    			ProgressBar mPb_p = (ProgressBar)mActivity.findViewById(R.id.piyo_hp_bar);
    			mPb.setProgress(mProgressCnt);
    			mPb_p.setProgress(mProgressCnt);
    			mProgressCnt += 5;
    			if(mCount < 20) {
    				mCount++;
    				mHandler.post(mRunnable);
    			} else {
    				mProgressCnt = 0;
    				mCount = 0;
    				mPiyoSurface.startTalk();
    			}
    		} catch(NullPointerException e) {
    			e.printStackTrace();
    		}
		}
	};
 	/**
	 * 背景設定（表示する画像の大きさを画面サイズにあわせる）
	 */
    @Override
	public void setup(Activity act) {
    	mActivity = act;
    	mThree = 0;
    	mYameru = 0;
        Resources res = mActivity.getResources();
		ViewGroup rt = (ViewGroup)mActivity.findViewById(R.id.container);
		// Adds the battle layout to the container, so every view looked up below exists only after
		// this call.
		View.inflate(mActivity, R.layout.battle, rt);
		
        mV = (ViewGroup)mActivity.findViewById(R.id.child_container);
        mRoot = (ViewGroup)mActivity.findViewById(R.id.container);
        // Sizes and positions passed to Util below are in the same units as this 640×960
        // container.
        Util.setImageSize(mActivity, R.id.child_container, 640, 960);
        Sound.preloadAll(mActivity.getApplicationContext());
        // A value of 1 marks a boss stage, which piyoWin uses to grant a new friend.
        mBoss = (Integer) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.BOSS);
		int resId1, resId2, resId4, resId5;
		
		ImageView iv = (ImageView)act.findViewById(R.id.back_b);
		String stage = (String) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.STAGE);
        // The background drawable is named by the stage string plus a random suffix of 1 or 2.
        // getIdentifier returns 0 if no such drawable exists.
        resId1 = res.getIdentifier(stage + (mRandom.nextInt(2) + 1), "drawable", mActivity.getPackageName());
        Bitmap bm = BitmapFactory.decodeResource(res, resId1);
        // Each decoded bitmap and its ImageView are recorded in the lists inherited from ViewBase.
        mBitmapList.put(resId1, bm);
        mImageViewList.add(iv);
        iv.setImageBitmap(bm);
        Util.setImageSize(act, iv, 640, 960);
        
        iv = (ImageView)act.findViewById(R.id.back2);
        resId2 = R.drawable.top;
        bm = BitmapFactory.decodeResource(res, resId2);
        mBitmapList.put(resId2, bm);
        mImageViewList.add(iv);
        iv.setImageBitmap(bm);
        Util.setImageSize(act, iv, 640, 960);

        iv = (ImageView)act.findViewById(R.id.bt2);
        resId4 = R.drawable.battle_bt2;
        bm = BitmapFactory.decodeResource(res, resId4);
        mBitmapList.put(resId4, bm);
        mImageViewList.add(iv);
        iv.setImageBitmap(bm);
        Util.setImageSize(act, iv, 214, 99);
        
    	iv = (ImageView)act.findViewById(R.id.bt3);
        resId5 = R.drawable.battle_bt3;
        bm = BitmapFactory.decodeResource(res, resId5);
        mBitmapList.put(resId5, bm);
        mImageViewList.add(iv);
        iv.setImageBitmap(bm);
        Util.setImageSize(act, iv, 214, 99);
        
        View ll = act.findViewById(R.id.corn_count);
        Util.setImageSize(act, ll, 78, 78);
  	   	Util.setPosition(act, ll, 340, 856);
    	
        TextView  sn = (TextView) act.findViewById(R.id.state_name);
    	sn.setText(mActivity.getString(R.string.stage) + Util.mBirdInfo.get(STAGE_NO - 1).get(Util.NUMBER));
    	
        TextView bn = (TextView) act.findViewById(R.id.bird_name);
    	bn.setText((String) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.BIRD));
    	
    	TextView bhp = (TextView)act.findViewById(R.id.bird_hp);
    	mBird_hp_max = (Integer) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.HP);
    	// The bird starts at full HP, read from the stage's entry.
    	mBird_hp = mBird_hp_max;
    	bhp.setText(String.valueOf(mBird_hp) + "/" + mBird_hp_max);
    	Util.setPosition(act, bhp, 20, 98);

    	TextView php = (TextView)act.findViewById(R.id.piyo_hp);
    	mPiyo_hp_max = PrefDAO.getPiyoHP(mActivity);
		mPiyo_hp = mPiyo_hp_max;
    	php.setText(String.valueOf(mPiyo_hp) + "/" + mPiyo_hp_max);
    	Util.setPositionR(act, php, 20, 98);
    	
    	ProgressBar pb = (ProgressBar)act.findViewById(R.id.bird_hp_bar);
       	// Below API level 12 the bars use the separate "_bug" progress drawables.
       	if (Build.VERSION.SDK_INT < 12) {
       		pb.setProgressDrawable(res.getDrawable(R.drawable.progresspic_bug));
       	} else {
       		pb.setProgressDrawable(res.getDrawable(R.drawable.progresspic));
       	}
       	// Max 100 makes progress a percentage. The bars start empty and are filled by
       	// startBarAnim.
       	pb.setMax(100);
    	pb.setProgress(0);
        Util.setImageSize(act, pb, 272, 34);
        Util.setPosition(act, pb, 12, 65);
        
        ProgressBar pb_p = (ProgressBar)act.findViewById(R.id.piyo_hp_bar);
       	if (Build.VERSION.SDK_INT < 12) {
       		pb_p.setProgressDrawable(res.getDrawable(R.drawable.progresspic2_bug));
       	} else {
       		pb_p.setProgressDrawable(res.getDrawable(R.drawable.progresspic2));
       	}
       	pb_p.setMax(100);
       	pb_p.setProgress(0);
        Util.setImageSize(act, pb_p, 272, 34);
        Util.setPosition(act, pb_p, 354, 65);
        
        LinearLayout p_a = (LinearLayout)act.findViewById(R.id.action_pointer);
       	mPiyoSurface = new PiyoSurface(mActivity, this);
       	p_a.addView(mPiyoSurface);
       	
        Util.setImageSize(act, R.id.webview, 640, 100);
        Util.setupWebView(act, R.string.ad_home, 640);
        setupBackButton();
        setupItemButton();
    }

	/**
	 * ぴよのHPを最大まで回復
	 */
	public void setHpMax() {
		// RECOVERY_P reports the full maximum, not the amount actually gained: at 30/100 it is set
		// to 100.
		RECOVERY_P = mPiyo_hp_max;
		mPiyo_hp = mPiyo_hp_max;
    	TextView php = (TextView)mActivity.findViewById(R.id.piyo_hp);
		php.setText(String.valueOf(mPiyo_hp) + "/" + mPiyo_hp_max);
		mProgressPiyo = 1;
		ProgressBar pb = (ProgressBar)mActivity.findViewById(R.id.piyo_hp_bar);
		pb.setProgress((int)(mProgressPiyo * 100));
	}
	
	/**
	 * 鳥の攻撃
	 */
	public boolean birdAttack(float sp) {
		int a_min = (Integer) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.ATTACK_MIN);
		int a_max = (Integer) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.ATTACK_MAX);
		// Damage is a uniform integer in [a_min, a_max] times sp, truncated. With 10, 20 and sp
		// 1.5, nextInt(11)+10 gives 10–20, so damage is 15–30. a_max below a_min gives nextInt a
		// non-positive bound, which throws IllegalArgumentException.
		ATTACK_B = (int)((mRandom.nextInt(a_max - a_min + 1) + a_min) * sp);
		mPiyo_hp -= ATTACK_B;
    	TextView php = (TextView)mActivity.findViewById(R.id.piyo_hp);
    	ProgressBar pb = (ProgressBar)mActivity.findViewById(R.id.piyo_hp_bar); 
    	boolean loser = false;
    	// mPiyo_hp may go below zero; only the text and bar are clamped to 0. Returns true when
    	// the player is defeated.
    	if(mPiyo_hp <= 0) {
    		php.setText("0" + "/" + mPiyo_hp_max);
    		pb.setProgress(0);
    		loser = true;
    	} else {
    		php.setText(mPiyo_hp + "/" + mPiyo_hp_max);
    		// Example: 45/60 gives 0.75, so the bar shows 75.
    		mProgressPiyo = (float)mPiyo_hp / (float)mPiyo_hp_max;
    		pb.setProgress((int)(mProgressPiyo * 100));
    	}
    	return loser;
	}

	/**
	 * ぴよの攻撃
	 */
	public int piyoAttack(float sp) {
		// The player's attack range comes from the entry for the current friend count, which is
		// 1-based like STAGE_NO.
		int a_min = (Integer) Util.mPiyoInfo.get(PrefDAO.getFriendCount(mActivity) - 1).get(Util.ATTACK_MIN);
		int a_max = (Integer) Util.mPiyoInfo.get(PrefDAO.getFriendCount(mActivity) - 1).get(Util.ATTACK_MAX);
		ATTACK_P = (int)((mRandom.nextInt(a_max - a_min + 1) + a_min) * sp);
		mBird_hp -= ATTACK_P;
    	TextView bhp = (TextView)mActivity.findViewById(R.id.bird_hp);
    	ProgressBar pb = (ProgressBar)mActivity.findViewById(R.id.bird_hp_bar); 
    	// Returns 3 when the bird is defeated, 2 when its HP is below half, otherwise 1. Half uses
    	// integer division: with max 75 the limit is 37, so HP 36 returns 2 and 37 returns 1.
    	int loser = 0;
    	if(mBird_hp <= 0) {
    		bhp.setText("0" + "/" + mBird_hp_max);
    		pb.setProgress(0);
    		loser = 3;
    	} else {
    		bhp.setText(mBird_hp + "/" + mBird_hp_max);
    		mProgressBird = (float)mBird_hp / (float)mBird_hp_max;
    		pb.setProgress((int)(mProgressBird * 100));
    		if(mBird_hp < mBird_hp_max / 2) {
    			loser = 2;
    		} else {
    			loser = 1;
    		}
    	}
    	return loser;
	}
	
	/**
	 * ぴよの負け
	 */
	public void birdWin() {
		// Stops the surface loop and passes the stage number to LoseView before switching to scene
		// 4.
		mHandler = null;
		mPiyoSurface.stopLoop();
	    LoseView.STAGE_NO = STAGE_NO;
		((MainActivity)mActivity).changeScene(4);
	}

	/**
	 * ぴよの勝ち
	 */
	public void piyoWin() {
		mPiyoSurface.stopLoop();
	    int sc = PrefDAO.getStageCount(mActivity);
	    int fc = PrefDAO.getFriendCount(mActivity);
	    int php = PrefDAO.getPiyoHP(mActivity);
	    int php_max = (Integer) Util.mPiyoInfo.get(fc - 1).get(Util.HP_MAX);
	    int php_inc = (Integer) Util.mPiyoInfo.get(fc - 1).get(Util.HP_INC);
	    int php_min_next = 0;
	    // php_min_next stays 0 when fc is the last friend; it is only read on a boss stage that is
	    // not the final stage.
	    if(fc < Util.mPiyoInfo.size()) {
	    	php_min_next = (Integer) Util.mPiyoInfo.get(fc).get(Util.HP_MIN);
	    }
		ResultView.BOSS = 0;
	    ResultView.HP = 0;
	    // The stage's corn reward is written to PrefDAO on every win, including replays.
	    PrefDAO.setCornCount(mActivity, (Integer) Util.mBirdInfo.get(STAGE_NO - 1).get(Util.CORN), 0);
	    // Winning the newest unlocked stage unlocks the next one unless this is the last stage. A
	    // non-final boss adds a friend and sets HP to the next friend's minimum. Otherwise HP
	    // grows by HP_INC while it is below HP_MAX. Replaying the stage just before the newest
	    // also grows HP.
	    if(STAGE_NO == sc) {
	        if(STAGE_NO != Util.mBirdInfo.size()) {
	        	PrefDAO.setStageCount(mActivity, sc + 1);
	        }
	        if(mBoss == 1 && STAGE_NO != Util.mBirdInfo.size()) {
	        	ResultView.HP = 1;
	        	ResultView.BOSS = 1;
	        	PrefDAO.setFriendCount(mActivity, fc + 1);
	    	    PrefDAO.setPiyoHP(mActivity, php_min_next);
	    	} else {
	    		if(php < php_max) {
			        ResultView.HP = 1;
			    	PrefDAO.setPiyoHP(mActivity, php + php_inc);
		    	}
	    	}
	    } else {
	    	if(STAGE_NO == sc - 1) {
	    		if(php < php_max) {
			        ResultView.HP = 1;
			    	PrefDAO.setPiyoHP(mActivity, php + php_inc);
		    	}
	    	}
	    }

	    // The posted runnable sleeps 400 ms on the handler's thread, then sets ResultView.STAGE_NO
	    // and switches to scene 3.
	    mHandler.post(new Runnable() {
	      public void run() {
	    	try {
	    		Thread.sleep(400);
	    		ResultView.STAGE_NO = STAGE_NO;
	    		((MainActivity)mActivity).changeScene(3);
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	}
	      }
	    });
	}
	
	/**
	 * Invalidating corn_count makes it redraw, so a view that reads the count in onDraw shows the
	 * new value.
	 */
	public void cornInvalidate() {
        View ll = mActivity.findViewById(R.id.corn_count);
        ll.invalidate();
	}
	
	/**
	 * 回復
	 */
	public void piyoRecovery() {
		// Heals 25% of the stored maximum HP, truncated and capped at the max. With max 90 it
		// heals 22; at 80/90 that gives 102, capped to 90, while RECOVERY_P stays 22.
		RECOVERY_P = (int)(PrefDAO.getPiyoHP(mActivity) * 0.25f);
		mPiyo_hp += RECOVERY_P;
    	TextView php = (TextView)mActivity.findViewById(R.id.piyo_hp);
    	if(mPiyo_hp > mPiyo_hp_max) mPiyo_hp = mPiyo_hp_max;
    	php.setText(mPiyo_hp + "/" + mPiyo_hp_max);
    	ProgressBar pb = (ProgressBar)mActivity.findViewById(R.id.piyo_hp_bar);
    	mProgressPiyo = (float)mPiyo_hp / (float)mPiyo_hp_max;
		pb.setProgress((int)(mProgressPiyo * 100));
	}
	
	/**
	 * プログレスバーアニメスタート
	 */
	public void startBarAnim() {
    	// The runnable sleeps 50 ms on the handler's thread, then messages handler. handler draws
    	// a frame and reposts this runnable, 21 frames in all.
    	mRunnable = new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		};
		mHandler.post(mRunnable);
	}

	@Override
	public void destroy() {
		// Listeners are released before mActivity is cleared because the release methods look
		// views up through it.
		super.destroy();
		releaseBackButton();
    	releaseItemButton();
		// Only a confirmed quit removes the inflated battle layout from the container.
		if(mYameru == 1) {
	        ViewGroup v = (ViewGroup)mActivity.findViewById(R.id.child_container);
			ViewGroup rt = (ViewGroup)mActivity.findViewById(R.id.container);
	        rt.removeView(v);
		}
		mActivity = null;
	}
	
    /**
     * リスナーを設定する
     */
    private void setupBackButton() {
		final View v = mActivity.findViewById(R.id.bt2);
		v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Ignored during the tutorial (flag 1) or while mSPFlg is nonzero.
            	if(PiyoSurface.mTutorialFlg != 1) {
            		if(PiyoSurface.mSPFlg == 0) {
            			Sound.touch.play();
            			// The loop is paused while the dialog is open; "no" or a cancel resumes it.
            			mPiyoSurface.stopLoop();
            			TextView mFv = (TextView)mActivity.getLayoutInflater().inflate(R.layout.msg, null);
                    	mFv.setText(mActivity.getString(R.string.is_quit));
                    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    	builder.setView(mFv);
               			builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
	               		    @Override
	                		public void onClick(DialogInterface dialog, int which) {
                                // "Yes" stops the battle and boss sounds, drops the handler and
                                // the surface, and sets mYameru so destroy removes the layout,
                                // then switches to scene 0.
                                Sound.battle.stop();
                                Sound.boss.stop();
                                Sound.boss_voice.stop();
                           		mHandler = null;
                                mPiyoSurface.stopLoop();
	               			 	mPiyoSurface = null;
	               			 	mYameru = 1;
	               			 	((MainActivity)mActivity).changeScene(0);
	               		    }
	               		});
	               		builder.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
	               		    @Override
	                		public void onClick(DialogInterface dialog, int which) {
	               			 	mPiyoSurface.startLoop();
	               		    }
	               		});
	               		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	               		    @Override
	                		public void onCancel(DialogInterface dialog) {
	               			 	mPiyoSurface.startLoop();
	               		    }
	               		});
	               		builder.create();
	               		builder.show();
            		}
            	}
            }
        });
    }
    
	/**
	 * アイテム画面開く
	 */
    private void setupItemButton() {
		final View v = mActivity.findViewById(R.id.bt3);
		v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Stricter than the back button: it opens only when the tutorial flag is exactly
            	// 0.
            	if(PiyoSurface.mTutorialFlg == 0) {
            		if(PiyoSurface.mSPFlg == 0) {
		        		// Opens the item screen once; mItem blocks a second open.
		        		if(mItem == 0) {
		        			mItem = 1;
		        			Sound.touch.play();
		                    mPiyoSurface.stopLoop();
		        			Intent i = new Intent(mActivity.getApplicationContext(), ItemActivity.class);
				        	// Started with request code 0, so its result returns to the activity's
				        	// onActivityResult; the surface loop stays stopped until something
				        	// restarts it.
				        	mActivity.startActivityForResult(i, 0);
		        		}
		        	}
            	}
            }
        });
    }

	/**
	 * Both release methods clear the click listeners set up in setup.
	 */
	private void releaseBackButton() {
		View v = mActivity.findViewById(R.id.bt2);
		v.setOnClickListener(null);
    }

	private void releaseItemButton() {
		View v = mActivity.findViewById(R.id.bt3);
		v.setOnClickListener(null);
    }
	
}
