/*
 * Builds the stage-select screen. setup inflates the layout and decodes every bitmap into
 * mBitmapList, registering each ImageView in mImageViewList so ViewBase.destroy can release them;
 * it then fills 48 stage cells and opens the flipper page that matches saved progress. Unlocked
 * stages open a confirm dialog that deducts one unit through PrefDAO before switching scene, and
 * locked ones show a key. The back, previous and next buttons share one blink loop: a tap posts a
 * Runnable to mHandler, which waits 50 ms and messages handler1, handler2 or handler3; each
 * handler swaps the image and reposts until mCount reaches 7. setup must run before destroy, which
 * relies on mActivity.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class StageView extends ViewBase
{
	protected	Activity	mActivity = null;
	private Handler			mHandler = new Handler();
	private Runnable		mRunnable1 = null;
	private Runnable		mRunnable2 = null;
	private Runnable		mRunnable3 = null;
	/**
	 * Shared blink counter for all three buttons.
	 */
	private int				mCount = 0;
	/**
	 * Set by the tap that starts a blink and cleared when it ends, so further taps start no new
	 * one, even before the first step has raised mCount.
	 */
	private boolean			mBlink = false;
	private Animation		fromRightAnimation  = null;
	private Animation		fromLeftAnimation   = null;
	private Animation		toRightAnimation  = null;
	private Animation		toLeftAnimation  = null;
	private ViewFlipper		viewFlipper = null;
	/**
	 * Flipper page now shown, from 1 to 3; the previous and next buttons hide themselves at the
	 * two ends.
	 */
	private int				mFlip = 1;

	@Override
	public void setup(Activity act)
	{
		mActivity = act;
		Resources res = act.getResources();
		
		ViewGroup root = (ViewGroup)act.findViewById(R.id.container);
		View.inflate(act, R.layout.stage, root);
		
		Util.setImageSize(act, R.id.child_container, 640, 960);
		
		Sound.home.start();

		ImageView v = (ImageView)act.findViewById(R.id.back);
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.stage_back);
		mBitmapList.put(R.drawable.stage_back, bm);
		mImageViewList.add(v);
		v.setImageBitmap(bm);
		Util.setImageSize(act, v, 640, 960);

		ImageView v1 = (ImageView)act.findViewById(R.id.bt2);
		bm = BitmapFactory.decodeResource(res, R.drawable.bt2);
		mBitmapList.put(R.drawable.bt2, bm);
		mImageViewList.add(v1);
		v1.setImageBitmap(bm);
		Util.setImageSize(act, v1, 289, 72);

		// Pressed-state image, not shown yet; the touch listener and the blink handler swap it in.
		bm = BitmapFactory.decodeResource(res, R.drawable.bt2_2);
		mBitmapList.put(R.drawable.bt2_2, bm);
		
		ImageView v2 = (ImageView)act.findViewById(R.id.bt1);
		bm = BitmapFactory.decodeResource(res, R.drawable.bt1);
		mBitmapList.put(R.drawable.bt1, bm);
		mImageViewList.add(v2);
		v2.setImageBitmap(bm);
		Util.setImageSize(act, v2, 144, 68);

		bm = BitmapFactory.decodeResource(res, R.drawable.bt1_2);
		mBitmapList.put(R.drawable.bt1_2, bm);
		
		ImageView v3 = (ImageView)act.findViewById(R.id.bt3);
		bm = BitmapFactory.decodeResource(res, R.drawable.bt3);
		mBitmapList.put(R.drawable.bt3, bm);
		mImageViewList.add(v3);
		v3.setImageBitmap(bm);
		Util.setImageSize(act, v3, 144, 68);

		bm = BitmapFactory.decodeResource(res, R.drawable.bt3_2);
		mBitmapList.put(R.drawable.bt3_2, bm);
		
		// Reset so that a reused instance counts pages from the first one again.
		mFlip = 1;
		
		viewFlipper = (ViewFlipper)act.findViewById(R.id.stage_flipper);
		int id = 0;
		
		// Decoded once and shared by every cell, so it is stored under one key and recycled once.
		bm = BitmapFactory.decodeResource(res, R.drawable.cell);
		mBitmapList.put(R.drawable.cell, bm);
		bm = BitmapFactory.decodeResource(res, R.drawable.key);
		mBitmapList.put(R.drawable.key, bm);

		Util.setPosition(act, viewFlipper, 0, 170);
		
		String cellPrefix = act.getString(R.string.stages);
		String enemyPrefix = act.getString(R.string.enemy);
		ImageView image = null;
		RelativeLayout l = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;
		for( int i = 1; i <= 48; i++){
			// Two-digit suffix: i = 5 gives the prefix plus "05", which is then looked up as a
			// view id by name.
			String cellName = cellPrefix + String.format("%1$02d", i);
			id = res.getIdentifier(cellName, "id",act.getPackageName());
			View cell = act.findViewById(id);
			image = (ImageView)cell.findViewById(R.id.stage_back);
			image.setImageBitmap(mBitmapList.get(R.drawable.cell));
			mImageViewList.add(image);

			Util.setImageSize(act, image, 144, 150);
			
			l = (RelativeLayout)cell.findViewById(R.id.bird_layout);
			Util.setImageSize(act, l, 114, 108);

			ImageView image1 = (ImageView)cell.findViewById(R.id.stage_bird);

			// Stages up to the saved count are playable; the rest get the key image and a hidden
			// label.
			if(i <= PrefDAO.getStageCount(act))
			{
				TextView txt = (TextView)cell.findViewById(R.id.stage_text);
				txt.setText((String)Util.mBirdInfo.get(i-1).get(Util.BIRD));
				Util.setImageSize(act, txt, 108, 30);
				Util.setPosition(act, txt, 12, 9);
				
				String enemyName = enemyPrefix + String.format("%1$02d", i);
				id = res.getIdentifier(enemyName, "drawable",act.getPackageName());
				bm = BitmapFactory.decodeResource(res, id, opt);
				mBitmapList.put(id, bm);
				image1.setImageBitmap(bm);
				// The stage number is stored as the view id so that the shared listener can read
				// it back with getId.
				image1.setId(i);
				image1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Set before the dialog opens, so it holds the last tapped stage even if
						// the player declines.
						BattleView.STAGE_NO = v.getId();
						Sound.touch.play();
						TextView layout = (TextView)mActivity.getLayoutInflater().inflate(R.layout.msg, null);
						String frmt = mActivity.getString(R.string.is_fight);
						String txt = String.format(frmt, Util.mBirdInfo.get(v.getId()-1).get(Util.BIRD)) + "\n" + mActivity.getString(R.string.consumption_cost);
						layout.setText(txt);
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setView(layout);
						builder.setPositiveButton(mActivity.getString(R.string.yes),
												 new DialogInterface.OnClickListener(){
														@Override
														public void onClick(DialogInterface dialog, int which) {
															Sound.home.stop();
															// Scene 2 is entered only when one unit can be
															// deducted; otherwise a toast reports the shortage.
															if(PrefDAO.setCornCountMinus(mActivity, 1)){
																MainActivity m = (MainActivity)mActivity;
																if(m != null)
																	m.changeScene(2);
															}else{
																Toast.makeText(mActivity, mActivity.getString(R.string.no_cost2), Toast.LENGTH_SHORT).show();
															}
															
														}
														});
						builder.setNegativeButton(mActivity.getString(R.string.no), null);
						builder.create();
				        builder.show();
					}
				});
				Util.setImageSize(act, image1, 243, 274);
			}else{
				TextView txt = (TextView)cell.findViewById(R.id.stage_text);
				txt.setVisibility(View.INVISIBLE);
				image1.setImageBitmap(mBitmapList.get(R.drawable.key));
				image1.setPadding(0, 0, 0, (int) (12 * Util.getScaleSize(act)));
				Util.setImageSize(act, image1, 35, 69);
			}
			
			mImageViewList.add(image1);
		
		}
		
		// Opens the page holding the newest stage. A count of 20 passes only the 16 check, calls
		// showNext once and leaves mFlip at 2. A count of 40 moves twice, to page 3.
		if(PrefDAO.getStageCount(act) > 32){
			viewFlipper.showNext();
			viewFlipper.showNext();
			mFlip++;
			mFlip++;
		}else if(PrefDAO.getStageCount(act) > 16){
			viewFlipper.showNext();
			mFlip++;
		}
		// On page 1 the arrows keep the visibility the layout gives them.
		if(mFlip == 2){
			mActivity.findViewById(R.id.bt1).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.bt3).setVisibility(View.VISIBLE);
		}else if(mFlip == 3){
			mActivity.findViewById(R.id.bt1).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.bt3).setVisibility(View.INVISIBLE);
		}
		
		// Logs heap in use and native heap size; the values feed nothing else.
		Runtime runtime = Runtime.getRuntime();
        int usedMemory = (int) (runtime.totalMemory() - runtime.freeMemory()); 
        Log.v("aaa", "usedMemory = " + usedMemory);
        Log.v("aaa", "ネイティブ = " + Debug.getNativeHeapAllocatedSize());
	
		fromRightAnimation = AnimationUtils.loadAnimation(act, R.anim.right_in);
		fromLeftAnimation = AnimationUtils.loadAnimation(act, R.anim.left_in);
		toRightAnimation = AnimationUtils.loadAnimation(act, R.anim.right_out);
		toLeftAnimation = AnimationUtils.loadAnimation(act, R.anim.left_out);
		
		Util.setImageSize(act, R.id.webview, 640, 100);
		Util.setupWebView(act, R.string.ad_home, 640);
		
		// These read mActivity, which was set at the top of setup.
		setupBackButton();
		setupPrevButton();
		setupNextButton();
	}
	
	@Override
	public void destroy()
	{
		// Runs first: cleanViews recycles the bitmaps and detaches the images while mActivity is
		// still set.
		super.destroy();

		// Drops any blink step still queued, so none runs after mActivity is cleared below.
		mHandler.removeCallbacksAndMessages(null);
		// Messages already queued to the blink handlers are dropped too, since each one
		// dereferences mActivity.
		handler1.removeMessages(0);
		handler2.removeMessages(0);
		handler3.removeMessages(0);
		releaseBackButton();
		releasePrevButton();
		releaseNextButton();
		
		// Removes the container inflated by setup, so the next scene starts from an empty root.
		ViewGroup v = (ViewGroup)mActivity.findViewById(R.id.child_container);
		ViewGroup root = (ViewGroup)mActivity.findViewById(R.id.container);
		root.removeView(v);
		// Cleared last, because the release calls and lookups above still need it.
		mActivity = null;
	}

	private void setupBackButton()
	{
		View v = mActivity.findViewById(R.id.bt2);
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				ImageView view = (ImageView)v;
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					view.setImageBitmap(mBitmapList.get(R.drawable.bt2_2));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					view.setImageBitmap(mBitmapList.get(R.drawable.bt2));
				}
				
				// Returning false lets the click listener still fire after the image swap.
				return false;
			}
		});
		
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Sound.touch.play();
				
				// The blink ends on the normal image, and then handler2 switches to scene 0.
				if(!mBlink){
					mBlink = true;
					mHandler.post(mRunnable2);
				}
			}
		});
		
		// Runs on mHandler's thread and sleeps 50 ms there before each step. It is assigned after
		// the listener, but before any tap can post it, because the listener reads the field only
		// at tap time.
		mRunnable2 = new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler2.sendEmptyMessage(0);
			}
		};

	}

	private void setupPrevButton()
	{
		View v = mActivity.findViewById(R.id.bt1);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Sound.touch.play();
				// Only the blink is skipped while one runs; the page flip still happens.
				if(!mBlink){
					mBlink = true;
					mHandler.post(mRunnable1);
				}
				viewFlipper.setInAnimation(fromLeftAnimation);
			    viewFlipper.setOutAnimation(toRightAnimation);
			    viewFlipper.showPrevious();
			    // mFlip follows the flipper: going from page 2 to 1 hides this button; on any
			    // other page the next arrow is shown again.
			    mFlip--;
				if(mFlip == 1){
					v.setVisibility(View.INVISIBLE);
				}else{
					mActivity.findViewById(R.id.bt3).setVisibility(View.VISIBLE);
				}
			}
		});
		
		mRunnable1 = new Runnable(){
			@Override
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

	private void setupNextButton()
	{
		View v = mActivity.findViewById(R.id.bt3);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Sound.touch.play();
				if(!mBlink){
					mBlink = true;
					mHandler.post(mRunnable3);
				}
				viewFlipper.setInAnimation(fromRightAnimation);
			    viewFlipper.setOutAnimation(toLeftAnimation);
			    viewFlipper.showNext();
			    // Mirror of the previous button: reaching page 3 hides this button, and otherwise
			    // the previous arrow is shown.
			    mFlip++;
				if(mFlip == 3){
					v.setVisibility(View.INVISIBLE);
				}else{
					mActivity.findViewById(R.id.bt1).setVisibility(View.VISIBLE);
				}
			}
		});

		mRunnable3 = new Runnable(){
			@Override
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

	private void releaseBackButton()
	{
		// Detaches the tap listener so that no new blink can start after destroy.
		mActivity.findViewById(R.id.bt2).setOnClickListener(null);
	}

	private void releasePrevButton()
	{
		mActivity.findViewById(R.id.bt1).setOnClickListener(null);
	}

	private void releaseNextButton()
	{
		mActivity.findViewById(R.id.bt3).setOnClickListener(null);
	}



	private Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			
			ImageView view = (ImageView)mActivity.findViewById(R.id.bt2);
			// Even counts show the pressed image and odd ones the normal image. mCount runs from 0
			// to 7, so eight swaps alternate and end on the normal image.
			if(mCount % 2 == 0)
				view.setImageBitmap(mBitmapList.get(R.drawable.bt2_2));
			else
				view.setImageBitmap(mBitmapList.get(R.drawable.bt2));
			
			// mCount and mBlink reset before the scene change so a later visit starts with taps
			// enabled.
			if(mCount < 7){
				mCount++;
				mHandler.post(mRunnable2);
			}else{
				mCount = 0;
				mBlink = false;
				MainActivity m = (MainActivity)mActivity;
				m.changeScene(0);
			}
		}
	};
	
	private Handler handler1 = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			
			ImageView view = (ImageView)mActivity.findViewById(R.id.bt1);
			if(mCount % 2 == 0)
				view.setImageBitmap(mBitmapList.get(R.drawable.bt1_2));
			else
				view.setImageBitmap(mBitmapList.get(R.drawable.bt1));
			
			// Same loop as handler2, but it ends with no scene change; the page flip was already
			// done in the click.
			if(mCount < 7){
				mCount++;
				mHandler.post(mRunnable1);
			}else{
				mCount = 0;
				mBlink = false;
			}
		}
	};
	
	private Handler handler3 = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			
			ImageView view = (ImageView)mActivity.findViewById(R.id.bt3);
			if(mCount % 2 == 0)
				view.setImageBitmap(mBitmapList.get(R.drawable.bt3_2));
			else
				view.setImageBitmap(mBitmapList.get(R.drawable.bt3));
			
			if(mCount < 7){
				mCount++;
				mHandler.post(mRunnable3);
			}else{
				mCount = 0;
				mBlink = false;
			}
		}
	};


}
