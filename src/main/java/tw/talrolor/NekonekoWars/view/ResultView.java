/*
 * Builds the stage-result screen: setup inflates the result layout into the shared container,
 * removes the finished battle view, starts looping home music, decodes each picture into a bitmap
 * kept in the base-class lists, and fills labels from Util tables indexed by the static STAGE_NO.
 * STAGE_NO, BOSS and HP must be set before setup, since they pick the stage whose bird and corn
 * are shown and whether the HP-up and friend blocks appear. Four button listeners lead to other
 * scenes through MainActivity.changeScene, and retry or next first ask PrefDAO to subtract one
 * corn. destroy removes the listeners and the inflated container and drops the activity reference.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.activities.MainActivity;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class ResultView extends ViewBase {
    /**
     * One-based number of the cleared stage; setup and the dialogs read Util.mBirdInfo at
     * STAGE_NO-1, so stage 5 uses index 4, and it must be set before setup runs.
     */
    public static int STAGE_NO = 0;
    /**
     * Treated as a flag: only the value 1 shows the friend name and surprise picture, and even
     * then not when STAGE_NO is 48.
     */
    public static int BOSS = 0;
    /**
     * Treated as a flag: only the value 1 shows the HP-up block with the HP read from PrefDAO.
     */
    public static int HP = 0;
    /**
     * Set at the start of setup and cleared at the end of destroy; every button method and
     * listener reads it, so they only work between those two calls.
     */
    protected Activity mActivity = null; 
	/**
	 * Created with the object, so it posts to the looper of the thread that constructs this view.
	 */
	private Handler mHandler = new Handler();
	
	@Override
    public void setup(Activity act) {
        mActivity = act;
        Resources res = act.getResources();

        ViewGroup vc = (ViewGroup)act.findViewById(R.id.container);
        View.inflate(act, R.layout.result, vc);
        // 親コンテントの大きさをセットします
        Util.setImageSize(act, R.id.child_container, 640, 960);
        
        // 音楽をセットします
        Sound.home = new Sound._MP(MediaPlayer.create(act, R.raw.home));
        // Replaces the shared Sound.home player with a fresh one on the home track; it loops at
        // 0.4 volume on both channels until something stops it, such as the final-stage branch of
        // the next button.
        Sound.home._mp.setLooping(true);
        Sound.home._mp.setVolume(0.4f, 0.4f);
        Sound.home.start();
        
        // The battle view leaves the shared container so only the result layout, inflated above,
        // stays in it.
        vc.removeView(BattleView.mV); // 前の戦歩をクリアします
        
        // 勝利の背景を描きます
        Bitmap bitmap;
        ImageView backV = (ImageView)act.findViewById(R.id.back);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.finish_back);
        mBitmapList.put(R.drawable.finish_back, bitmap);
        mImageViewList.add(backV);// 保存します。destroy()呼び出し回収されます
        backV.setImageBitmap(bitmap);
        Util.setImageSize(act, backV, 640, 960);
        
        // グリーンの枝頭の背景を描きます
        ImageView headBackV = (ImageView)act.findViewById(R.id.head_back);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.head_back);
        mBitmapList.put(R.drawable.head_back, bitmap);
        mImageViewList.add(headBackV);// 保存します。destroy()呼び出し回収されます
        headBackV.setImageBitmap(bitmap);
        Util.setImageSize(act, headBackV, 640, 164);
        
        // 彫刻された枝頭を描きます
        final ImageView headV = (ImageView)act.findViewById(R.id.head);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.head);
        mBitmapList.put(R.drawable.head, bitmap);
        mImageViewList.add(headV);// 保存します。destroy()呼び出し回収されます
        headV.setImageBitmap(bitmap);
        Util.setImageSize(act, headV, 339, 133);
        
        // 彫刻された枝頭に表彰効果をセットします
        final TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 2.0f,  Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,  Animation.RELATIVE_TO_SELF, 0);
        // The head starts two of its own widths to the right and slides to its layout place in 600
        // ms; fill-after keeps it there instead of snapping back.
        ta.setDuration(600);
        ta.setFillAfter(true);
        // Posting queues the animation start for a later pass of the handler's message queue,
        // after setup has returned.
        mHandler.post(new Runnable() {
        	
			@Override
			public void run() {
				headV.startAnimation(ta);
			}
        	
        });
        
     // 「我們撃ちとったの」ラベルを描きます
        ImageView victoryImgV = (ImageView)act.findViewById(R.id.victory_img);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.word1);
        mBitmapList.put(R.drawable.word1, bitmap);
        mImageViewList.add(victoryImgV);// 保存します。destroy()呼び出し回収されます
        victoryImgV.setImageBitmap(bitmap);
        Util.setImageSize(act, victoryImgV, 585, 64);
        
        // 枝頭の名前を表示します
        TextView vnV = (TextView)act.findViewById(R.id.victory_bird);
        // Shows the cleared stage's bird name, cast to String from the table entry.
        vnV.setText((String)Util.mBirdInfo.get(STAGE_NO-1).get(Util.BIRD));
        Util.setImageSize(act, vnV, 300, 56);
        Util.setPosition(act, vnV, 147, 6);
        
        // 「我們のHPをupします」「達到」ラベルを表示します
        if(HP == 1){
        	// The block is only made visible here; when HP is not 1 its visibility from the layout
        	// is left unchanged.
        	View upV = act.findViewById(R.id.up);
        	upV.setVisibility(View.VISIBLE);
        	
            ImageView upImgV = (ImageView)act.findViewById(R.id.up_img);
            bitmap = BitmapFactory.decodeResource(res, R.drawable.word2);
            mBitmapList.put(R.drawable.word2, bitmap);
            mImageViewList.add(upImgV);// 保存します。destroy()呼び出し回収されます
            upImgV.setImageBitmap(bitmap);
            Util.setImageSize(act, upImgV, 503, 57);
        	
            TextView upHpV = (TextView)act.findViewById(R.id.up_hp);
            // The int HP is turned into a string so setText shows the number instead of reading it
            // as a resource id.
            upHpV.setText(String.valueOf(PrefDAO.getPiyoHP(act)));
            Util.setImageSize(act, upHpV, 134, 54);
            Util.setPosition(act, upHpV, 291, -2);
        }
        
        // 「獲得」コーンラベルを表示します
        ImageView getImgV = (ImageView)act.findViewById(R.id.get_img);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.word3);
        mBitmapList.put(R.drawable.word3, bitmap);
        mImageViewList.add(getImgV);// 保存します。destroy()呼び出し回収されます
        getImgV.setImageBitmap(bitmap);
        Util.setImageSize(act, getImgV, 535, 58);
        
        // コーンの数字を表示します
        TextView getCornV = (TextView)act.findViewById(R.id.get_corn);
        // Concatenating with an empty string turns the corn value into text whatever its type,
        // where the bird name above is cast to String.
        getCornV.setText(""+Util.mBirdInfo.get(STAGE_NO-1).get(Util.CORN));
        Util.setImageSize(act, getCornV, 84, 54);
        Util.setPosition(act, getCornV, 105, -2);
        
        // 「ボス」だけに仲間の名前ラベルを表示します
        if(BOSS == 1 && STAGE_NO != 48){
	        View friendV = act.findViewById(R.id.friend);
	        friendV.setVisibility(View.VISIBLE);
        	
	        ImageView friendImgV = (ImageView)act.findViewById(R.id.friend_img);
	        bitmap = BitmapFactory.decodeResource(res, R.drawable.word4);
	        mBitmapList.put(R.drawable.word4, bitmap);
	        mImageViewList.add(friendImgV);// 保存します。destroy()呼び出し回収されます
	        friendImgV.setImageBitmap(bitmap);
	        Util.setImageSize(act, friendImgV, 554, 60);
	        
            TextView friendNameV = (TextView)act.findViewById(R.id.friend_name);
            // The friend list is zero-based while getFriendCount is used as a one-based count, so
            // a count of 3 shows the name at index 2.
            friendNameV.setText((String)Util.mPiyoInfo.get(PrefDAO.getFriendCount(act)-1).get(Util.FRIEND));
            Util.setImageSize(act, friendNameV, 208, 56);
            Util.setPosition(act, friendNameV, 62, 4);
        }
        
        // 「ボス」だけにのサプライズ背景を描きます
        if(BOSS == 1 && STAGE_NO != 48){
	        // Same condition as the friend block above, so the friend name and its picture always
	        // appear together.
	        View addV = act.findViewById(R.id.add);
	        addV.setVisibility(View.VISIBLE);
        	
	        ImageView addBackV = (ImageView)act.findViewById(R.id.add_back);
	        bitmap = BitmapFactory.decodeResource(res, R.drawable.frame);
	        mBitmapList.put(R.drawable.frame, bitmap);
	        mImageViewList.add(addBackV);// 保存します。destroy()呼び出し回収されます
	        addBackV.setImageBitmap(bitmap);
	        Util.setImageSize(act, addBackV, 603, 357);
	        
	        // サプライズ小鳥図片を描きます
	        ImageView addImgV = (ImageView)mActivity.findViewById(R.id.add_img);
	        // Builds a drawable name from the piyo_h string and the friend count padded to two
	        // digits, so a count of 7 adds 07 and 12 adds 12, then looks up its id by name.
	        int resId = mActivity.getResources().getIdentifier(mActivity.getString(R.string.piyo_h)+String.format("%1$02d", PrefDAO.getFriendCount(mActivity)) , "drawable", mActivity.getPackageName() );
	        bitmap = BitmapFactory.decodeResource(mActivity.getResources(), resId);
	        mBitmapList.put(resId, bitmap);
	        mImageViewList.add(addImgV);// 保存します。destroy()呼び出し回収されます
	        addImgV.setImageBitmap(bitmap);
	        // Sized from the decoded bitmap itself, since the picture changes with the friend
	        // count, unlike the fixed sizes used elsewhere.
	        Util.setImageSize(act, addImgV, bitmap.getWidth(), bitmap.getHeight());
        }
        
        // ホームボタンを描きます
        ImageView bt1V = (ImageView)act.findViewById(R.id.bt1);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.result_bt1);
        mBitmapList.put(R.drawable.result_bt1, bitmap);
        mImageViewList.add(bt1V);// 保存します。destroy()呼び出し回収されます
        bt1V.setImageBitmap(bitmap);
        Util.setImageSize(act, bt1V, 120, 79);
        
        // 関卡ボタンを描きます
        ImageView bt2V = (ImageView)act.findViewById(R.id.bt2);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.result_bt2);
        mBitmapList.put(R.drawable.result_bt2, bitmap);
        mImageViewList.add(bt2V);// 保存します。destroy()呼び出し回収されます
        bt2V.setImageBitmap(bitmap);
        Util.setImageSize(act, bt2V, 120, 79);
        
        // リプレイボタンを描きます
        ImageView bt4V = (ImageView)act.findViewById(R.id.bt4);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.result_bt4);
        mBitmapList.put(R.drawable.result_bt4, bitmap);
        mImageViewList.add(bt4V);// 保存します。destroy()呼び出し回収されます
        bt4V.setImageBitmap(bitmap);
        Util.setImageSize(act, bt4V, 120, 79);
        
        // 次の関へのボタンを描きます
        ImageView bt5V = (ImageView)act.findViewById(R.id.bt5);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.result_bt5);
        mBitmapList.put(R.drawable.result_bt5, bitmap);
        mImageViewList.add(bt5V);// 保存します。destroy()呼び出し回収されます
        bt5V.setImageBitmap(bitmap);
        Util.setImageSize(act, bt5V, 120, 79);
        
        // WEBVIEWをセットします 
        Util.setImageSize(act, R.id.webview, 640, 100);
        Util.setupWebView(act, R.string.ad_home, 640);
        
        // Listeners are attached last; each one reads mActivity, which was set at the start of
        // setup.
        setupHomeButton();
        setupStageButton();
        setupRetryButton();
        setupNextButton();
        
        // Asks the runtime for a collection after the many bitmap decodes above; the runtime may
        // ignore the request.
        System.gc();
   	}
     
	@Override
    public void destroy() {
		super.destroy();
		
		// ボタンイベントを回収します
        releaseHomeButton();
        releaseStageButton();
        releaseRetryButton();
        releaseNextButton();
        
		// Runs after the listeners are cleared: once child_container leaves the container,
		// findViewById on the activity no longer reaches the buttons inside it.
		ViewGroup child = (ViewGroup)mActivity.findViewById(R.id.child_container);
		ViewGroup parent = (ViewGroup)mActivity.findViewById(R.id.container);
		parent.removeView(child);
        // Cleared last because every release method above reads it; after this, setup must run
        // again before any button method works.
        mActivity = null;
	}
	
    // ホーム画面ボタンをセットします
    private void setupHomeButton() {
    	View btV = mActivity.findViewById(R.id.bt1);
    	btV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button plays the shared touch sound before acting.
				Sound.touch.play();
				((MainActivity)mActivity).changeScene(0);
			}
			
		});
    }
    
    // 「関卡」ボタンをセットします
    private void setupStageButton() {
    	View btV = mActivity.findViewById(R.id.bt2);
    	btV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				((MainActivity)mActivity).changeScene(1);
			}
			
		});
    }
    
    // 「リプレイ」ボタンをセットします
    private void setupRetryButton() {
       View btV = mActivity.findViewById(R.id.bt4);
    	btV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				
				TextView m1 = (TextView)mActivity.getLayoutInflater().inflate(R.layout.msg, null);
				// The confirmation names the stage just cleared, which a retry plays again.
				m1.setText(String.format(mActivity.getString(R.string.is_fight), Util.mBirdInfo.get(STAGE_NO-1).get(Util.BIRD)) + "\n" + mActivity.getString(R.string.consumption_cost) );
				AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
				ab.setView(m1);
				ab.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						// PrefDAO is asked to subtract 1 corn; only when it returns true is
						// BattleView.STAGE_NO set, before changeScene(2), to the same stage,
						// otherwise a short toast is shown and the scene stays.
						if( PrefDAO.setCornCountMinus(mActivity, 1) ){
							BattleView.STAGE_NO = STAGE_NO;
							((MainActivity)mActivity).changeScene(2);
						}else{
							Toast.makeText(mActivity, mActivity.getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
						}
					}
				});
				// A null listener means No just closes the dialog without spending corn.
				ab.setNegativeButton(mActivity.getString(R.string.no), null);
				ab.create();
				ab.show();
			}
			
		});
    }
    
    // 「次の」ボタンをセットします
    private void setupNextButton() {
        View btV = mActivity.findViewById(R.id.bt5);
    	btV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Sound.touch.play();
				// Stage 48 has no next stage: the home music is stopped and scene 5 is shown with
				// no dialog or corn cost, matching setup, which hides the friend blocks on that
				// stage.
				if( STAGE_NO == 48 ){
					Sound.home.stop();
					((MainActivity)mActivity).changeScene(5);
					return;// 完成です
				}	
				
				TextView m1 = (TextView)mActivity.getLayoutInflater().inflate(R.layout.msg, null);
				// the next stage is STAGE_NO + 1, whose bird sits at index STAGE_NO
				m1.setText(String.format(mActivity.getString(R.string.is_fight), Util.mBirdInfo.get(STAGE_NO).get(Util.BIRD)) + "\n" + mActivity.getString(R.string.consumption_cost) );
				AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
				ab.setView(m1);
				ab.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						// Same corn check as retry, but the battle is set to the following stage,
						// so clearing stage 5 leads to stage 6.
						if( PrefDAO.setCornCountMinus(mActivity, 1) ){
							BattleView.STAGE_NO = STAGE_NO+1;// 次の関へをセットします
							((MainActivity)mActivity).changeScene(2);
						}else{
							Toast.makeText(mActivity, mActivity.getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
						}
					}
				});
				ab.setNegativeButton(mActivity.getString(R.string.no), null);
				ab.create();
				ab.show();
			}
			
		});
    }
    
    // ホーム画面ボタンを回収します
    private void releaseHomeButton() {
    	View btV = mActivity.findViewById(R.id.bt1);
    	// Setting null drops the anonymous listener, which holds a reference to this view and
    	// through it to mActivity.
    	btV.setOnClickListener(null);
    }
    
    // 「関卡」ボタンを回収します
    private void releaseStageButton() {
    	View btV = mActivity.findViewById(R.id.bt2);
    	btV.setOnClickListener(null);
    }
    
    // 「リプレイ」ボタンを回収します
    private void releaseRetryButton() {
    	View btV = mActivity.findViewById(R.id.bt4);
    	btV.setOnClickListener(null);
    }
    
    // 「次の関へ」ボタンを回収します
    private void releaseNextButton() {
    	View btV = mActivity.findViewById(R.id.bt5);
    	btV.setOnClickListener(null);
    }
}
