/*
 * Draws a transparent, always-on-top battle layer and drives it from a Handler frame loop that
 * aims for one frame every 35 ms. Each frame, setView advances counter-based state and doDraw
 * paints the result. mTutorialFlg moves from a tutorial card (1) to an intro (2) and then to the
 * battle (0). In the intro a circle sweeps onto the enemy and then onto each friend, boss stages
 * add a light sequence, and the battle starts once the enemy's text has been typed out. In battle
 * a pointer bounces across ten action slots, and a tap on the stop-button strip runs the slot
 * under it through stopPiyo, which feeds queued friend attacks and timed enemy attacks; damage,
 * wins and bar animations go through BattleView. The constructor must build the slot table before
 * surfaceCreated loads the bitmaps and starts the loop, because drawing reads both.
 */
package tw.talrolor.NekonekoWars.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Debug;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import tw.talrolor.NekonekoWars.R;
import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.talrolor.NekonekoWars.db.Sound;
import tw.fenvilix.lib.Util;

public class PiyoSurface extends SurfaceView implements SurfaceHolder.Callback {

    private Context mContext                    = null;
    private SurfaceHolder mHolder               = null;
    /**
     * Handler for the constructing thread's looper; the frame Runnable and the miss sound are
     * posted to it, so the frame work runs on that thread.
     */
    private Handler mHandler                    = new Handler();
    private Runnable mRunnable                  = null;
    private Canvas mCanvas                      = null;
    /**
     * Display scale from Util.getScaleSize; every layout number below is a design-pixel value
     * multiplied by it, so 440 at scale 1.5 becomes 660 px.
     */
    private float mScale                        = 0;
    /**
     * Friend count read from PrefDAO; it sizes mPiyos and mPositions and picks the
     * friend-count-specific attack image, fire images and bar timing.
     */
    private int FRIEND                          = 0;
    private Random mRandom                      = new Random();
    private long mWaitTime                      = 0;
    /**
     * Target frame period in ms; frame n is due at mStart + FRAME * n, with mCnt as n.
     */
    private final long FRAME                    = 35;
    private long mStart                         = 0;
    private int mCnt                            = 1;
    private BattleView mBattleView              = null;
    private Paint mPaint                        = new Paint();
    /**
     * Set once the intro text has finished; it gates all battle logic in setView.
     */
    private boolean mLoopMain                   = false;
    // ぴよ
    private final int PIYO_COUNT                = 12;
    private BitmapWrap mPointer                 = null;
    /**
     * Half the pointer width, so the pointer's centre, not its left edge, decides the bounce
     * limits and the slot choice.
     */
    private int BITMAP_HALF                     = 0;
    /**
     * PX_ACT is the pointer x that is drawn and used for the slot choice this frame; PX is where
     * the pointer moves next, SPEED px per frame in the direction mReverse gives (0 right, 1
     * left).
     */
    private int PX_ACT                          = 0;
    private int SPEED                           = 0;
    private int PX                              = 0;
    private boolean mLoop                       = true;
    private int mReverse                        = 0;
    /**
     * 1 freezes the pointer after a tap; mCount_po counts the frozen frames.
     */
    private int mStop                           = 0;
    /**
     * Static, like mSPFlg, mTutorialFlg and mBoss, so the value is shared by the class and is
     * reset in the constructor. A nonzero value makes startLoop paint one still frame instead of
     * scheduling the loop.
     */
    public static int mPause                    = 0;
    private int mCount_po                       = 0;
    /**
     * Codes for the ten action slots as stopPiyo handles them: 1 friend attack, 2 recovery, 3
     * miss, 4 an attack that is first paid for with setCornCountMinus(2). Slots left at 0 by
     * CreateActionButton become 1 in CreateResource.
     */
    private int[] mAction                       = null;
    /**
     * Slot images by mAction code; mActions2 shows code 3 with the code 1 image and is drawn once
     * setNoMiss has run.
     */
    private BitmapWrap[] mActions               = null;
    private BitmapWrap[] mActions2              = null;
    /**
     * Set to 1 by setNoMiss; it selects mActions2 for drawing.
     */
    private int mNoMiss                         = 0;
    /**
     * Slot under the pointer's centre, recomputed every battle frame; doDraw shows it enlarged and
     * stopPiyo runs it.
     */
    private int mActionNo                       = 0;
    /**
     * Full-screen image shown while mSPFlg is 1 during a code 4 friend attack.
     */
    private BitmapWrap mSP                      = null;
    public static int mSPFlg                    = 0;
    /**
     * 1 when a code 4 tap could not be paid; the freeze then ends by re-enabling taps without the
     * cooldown bar.
     */
    private int mNoSP                           = 0;
    private BitmapWrap[] mPiyos                 = null;
    private BitmapWrap mAttack_p                = null;
    /**
     * Design position of each friend, one [x, y] pair per friend index.
     */
    private float[][] mPositions                = null;
    /**
     * Rows of {friend index, hidden flag}. Row order is draw order, so friend 11 is painted first
     * (at the back) and friend 1 last (in front). A flag of 1 hides that friend in battle after a
     * knockout.
     */
    private int[][] mPiyoNos                    = {
            {11,    0},
            {10,    0},
            {9,     0},
            {8,     0},
            {7,     0},
            {6,     0},
            {5,     0},
            {4,     0},
            {3,     0},
            {0,     0},
            {2,     0},
            {1,     0}
    };
    /**
     * Friend attack codes waiting for the current attack to finish.
     */
    private ArrayList<Integer> mAttQue_p            = new ArrayList<Integer>();
    /**
     * Rows of mPiyoNos whose knockout blink is pending, handled one at a time from the head.
     */
    private ArrayList<Integer> mOutQue_p            = new ArrayList<Integer>();
    /**
     * Friend indices already chosen for knockout, so that none is chosen twice.
     */
    private ArrayList<Integer> mOutNos              = new ArrayList<Integer>();
    /**
     * Active friend attack code, 0 when idle. mCount_p is its phase (0 wind-up, 1 strike, 2 hit, 3
     * recoil), mCount_p2 counts frames within the phase, and mCount_p3 is a sub-counter for the
     * full-screen image and the KO.
     */
    private int mAttFlg_p                       = 0;
    private int mAttImg_p                       = 0;
    private int mCount_p                        = 0;
    private int mCount_p2                       = 0;
    private int mCount_p3                       = 0;
    private int mCount_p_out                    = 0;
    /**
     * Result of BattleView.piyoAttack; 3 leads to the KO and piyoWin, and 2 turns on the pinch
     * overlay.
     */
    private int mWin_p                          = 0;
    /**
     * Step count for the KO images sliding in from the right.
     */
    private int mMove                           = 0;
    /**
     * Toggled every 2 frames while the enemy's hit lands; 1 hides the friends.
     */
    private int mFlash_p                        = 0;
    /**
     * Friends knocked out so far; the knockout code keeps this at most FRIEND - 1.
     */
    private int mFriendOut                      = 0;
    private BitmapWrap mBird                    = null;
    private BitmapWrap mAttack_b                = null;
    /**
     * Active enemy attack code (1 normal, 4 critical), 0 when idle; mCount_b, mCount_b2 and
     * mCount_b3 play the same roles as the friend counters.
     */
    private int mAttFlg_b                       = 0;
    private int mAttImg_b                       = 0;
    private ArrayList<Integer> mAttQue_b        = new ArrayList<Integer>();
    private int mCount_b                        = 0;
    private int mCount_b2                       = 0;
    private int mCount_b3                       = 0;
    /**
     * Result of BattleView.birdAttack; true leads to the KO and birdWin.
     */
    private Boolean mWin_b                      = false;
    private int mFlash_b                        = 0;
    /**
     * Milliseconds, added one FRAME per battle frame, counted toward the next enemy attack;
     * mBirdTime is the stage's interval.
     */
    private long mAttackBird                    = 0;
    private long mBirdTime                      = 0;
    /**
     * Set when the charging enemy has wrapped from the right edge to the left; its return to x ≥
     * 28 design px then ends the charge.
     */
    private int mSPFlg_b                        = 0;
    /**
     * The stage's critical rate as a whole percentage, compared against nextInt(100).
     */
    private int mCritical                       = 0;
    private BitmapWrap mBirdPinch               = null;
    private int mBirdPinchFlg                   = 0;    // ピンチかどうか判定
    private int mBirdPinchFlash                 = 0;    // ピンチ時の点滅
    private int mBirdPinchEnd                   = 0;
    /**
     * Frames since the pinch began, used to time its flashes; mCount_pi2 counts the 3 hidden
     * frames of each flash.
     */
    private int mCount_pi                       = 0;
    private int mCount_pi2                      = 0;
    private BitmapWrap mFire1                   = null;
    private BitmapWrap mFire2                   = null;
    private int mCount_f                        = 0;
    /**
     * mReverse1_f and mReverse2_f set the direction in which mCnt1_f and mCnt2_f step through the
     * fire angle tables.
     */
    private int mReverse1_f                     = 0;
    private int mReverse2_f                     = 0;
    private int mCnt1_f                         = 0;
    private int mCnt2_f                         = 0;
    private int mDeg1                           = 0;
    private int mDeg2                           = 0;
    /**
     * Horizontal offsets added to the fires and moved with every enemy move, so on boss stages the
     * fires travel with the enemy.
     */
    private float mFX1                          = 0;
    private float mFX2                          = 0;
    /**
     * Damage digit images 0-9. mDigits_w holds the true digits, least significant first, and
     * mDigits holds what is drawn, which is random during the roll.
     */
    private BitmapWrap[] mNumbers               = new BitmapWrap[10];
    private int mNumFlg                         = 0;
    private int mNum                            = 0;    // 数字表示の種類 (1: ぴよの攻撃, 2: 鳥の攻撃)
    private int mCount_n                        = 0;
    private int[] mDigits_w                     = null;
    private int[] mDigits                       = null;
    /**
     * Recovery digit images and their own roll state, drawn lower at y 418.
     */
    private BitmapWrap[] mNumbers_r             = new BitmapWrap[10];
    private int mNumFlg_r                       = 0;
    private int[] mDigits_w_r                   = null;
    private int[] mDigits_r                     = null;
    private int mRecFlg_r                       = 0;
    private int mCount_r                        = 0;
    private BitmapWrap mTutorial                = null;
    private BitmapWrap mTutorialBtn             = null;
    /**
     * Circle that sweeps down onto each character in the intro; its matrix carries both its
     * position and its horizontal squash.
     */
    private BitmapWrap mCircle                  = null;
    /**
     * Character the sweep circle is currently targeting.
     */
    private BitmapWrap mChara                   = null;
    private BitmapWrap mBalloon                 = null;
    private Paint mTextPaint                    = null;
    /**
     * Horizontal scale of the circle: 0.2 while falling, opening to 0.6 and then 1.0 on landing.
     */
    private float mStretch_w                    = 0;
    /**
     * Vertical step per frame, 40 design px, also used by the boss circles.
     */
    private int mY_t                            = 0;
    private int mCount_t                        = 0;
    private int mCount_talk                     = 0;
    private int mCount_talk2                    = 0;
    private boolean mLoop_t                     = false;
    private boolean mLoopTalk                   = false;
    /**
     * Which circle doDraw paints: 1 the single sweep, 2 the three rising boss circles, 3 the large
     * boss circle, 0 or 4 none.
     */
    private int mCircleFlg                      = 0;
    /**
     * mViewCnt counts the characters handed to the sweep. mViewFlg counts how many are shown: 1
     * shows the enemy side and each further step adds one friend. mStretchInit asks setView to
     * pick the next target.
     */
    private int mViewCnt                        = 0;
    private int mViewFlg                        = 0;
    private int mStretchInit                    = 0;
    /**
     * 1 tutorial card, 2 intro, 0 battle; the tutorial tap and the end of the typed text switch
     * it.
     */
    public static int mTutorialFlg              = 0;
    private int mBalloonFlg                     = 0;
    private String mTalkStr                     = null;
    private int mTalkFlg                        = 0;
    private int mTalkCnt                        = 0;
    private int mTextSize                       = 0;
    private Paint.FontMetrics mFontMetrics      = null;
    /**
     * While true, the frame loop skips setView and doDraw but keeps its schedule.
     * BattleView.startBarAnim is called whenever it is set, and startTalk clears it.
     */
    private boolean mBarAnim                    = false;
    private BitmapWrap mKO1                     = null;
    private BitmapWrap mKO2                     = null;
    private int mKOFlg                          = 0;
    private BitmapWrap mStopButton              = null;
    private BitmapWrap mStopButton2             = null;
    /**
     * 1 from a tap until the freeze or the cooldown ends; it blocks new taps and shows the faded
     * stop button.
     */
    private int mTouch                          = 0;
    /**
     * 1 while the cooldown bar sweeps across the stop strip; mStopButtonFlgStop, set when the
     * friends win, halts the bar.
     */
    private int mStopButtonFlg                  = 0;
    private int mStopButtonFlgStop              = 0;
    /**
     * Bar speed in px per frame, and the bar's current end x.
     */
    private int SPEED_S                         = 0;
    private int PX_S                            = 0;
    /**
     * Inset of the bar from the strip edges, and the bar's thickness.
     */
    private float PADDING                       = 0;
    private float STROKE                        = 0;
    private Paint mPaint_S                      = new Paint();
    public static int mBoss                     = 0;
    /**
     * Minor birds revealed in the boss intro, 0 to 3.
     */
    private int mViewCnt2                       = 0;
    /**
     * The three earlier stages' enemies, shown at 0.7 size in the boss intro.
     */
    private BitmapWrap[] mBird2                 = new BitmapWrap[3];
    private boolean mBossAnim                   = false;
    private BitmapWrap[] mCircle2               = new BitmapWrap[3];
    /**
     * Boss intro stage: 0 the three circles rise, 1 the large circle falls, 2 the light flickers,
     * 3 the enemy flickers in.
     */
    private int mBossAnimStatus                 = 0;
    private BitmapWrap mCircle3                 = null;
    private BitmapWrap mCircle4                 = null;
    /**
     * Frame counter, toggle interval and toggle count for the flicker stages.
     */
    private int mCnt1                           = 0;
    private int mCnt2                           = 0;
    private int mCnt3                           = 0;
    /**
     * What the boss intro draws: 0 nothing, 1 the light, 2 the enemy, 3 the fires and the enemy.
     */
    private int mView                           = 0;

    public PiyoSurface(Context context, BattleView battle_view) {
        super(context);

        // Keeps the surface above the window with a translucent format so the cleared background
        // shows the view beneath. The callback makes surfaceCreated load the bitmaps and start the
        // loop.
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        mHolder.addCallback(this);

        mContext 		= context;
        mBattleView 	= battle_view;
        mStop 			= 0;
        mScale 			= Util.getScaleSize(mContext);
        mAction 		= new int[10];
        FRIEND 			= PrefDAO.getFriendCount(mContext);
        // Stage rows are indexed from STAGE_NO - 1; the interval is read as a Long and compared
        // with the ms added per frame.
        mBirdTime 		= (Long)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.TIME);
        mTutorialFlg 	= 1;
        mFriendOut 		= 0;
        mPause 			= 0;
        mCnt 			= 1;
        // The starting fire angles match step 0 of the angle tables in setView.
        mDeg1 			= 355;
        mDeg2 			= 356;
        // PADDING is truncated to whole px; at scale 1.5 it is 3, and STROKE is 150 - 6 = 144.
        PADDING 		= (int)(2 * mScale);
        STROKE 			= 100 * mScale - PADDING * 2;
        // The critical rate is stored as a fraction. 0.25 becomes 25, so nextInt(100) < 25 makes
        // about one attack in four critical.
        mCritical 		= (int)((Float)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.CRITICAL) * 100);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint_S.setColor(0xCC00CCFF);
        mPaint_S.setStrokeWidth(STROKE);
        mBoss 			= (Integer)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.BOSS);
        mPiyos 			= new BitmapWrap[FRIEND];
        mPositions 		= new float[FRIEND][2];

        // The slot table needs no bitmaps, so it is built here; CreateResource reads it to pick
        // the slot images.
        CreateActionButton();

        mRunnable = new Runnable()
        {
            public void run() {
                try {
                    if (mLoop) {
                        if (mStart == 0) {
                            // The first frame fixes the clock origin that later due times count
                            // from.
                            mStart = System.currentTimeMillis();
                        }
                        // Waits until frame mCnt's due time. For example, frame 3 with 80 ms
                        // elapsed waits 105 - 80 = 25 ms; a late frame is posted with no delay so
                        // the loop catches up.
                        mWaitTime = FRAME * mCnt - (System.currentTimeMillis() - mStart);

                        if(!mBarAnim){
                            setView();
                            // setView can call stopLoop on a KO, so mLoop is checked again before
                            // the canvas is touched.
                            if (mLoop) {
                                mCanvas = mHolder.lockCanvas();
                                // The canvas is cleared to transparent every frame because the
                                // surface sits on top.
                                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                doDraw();
                                mHolder.unlockCanvasAndPost(mCanvas);
                            }
                        }

                        // Counts every frame, even when drawing is skipped, so the schedule stays
                        // aligned with mStart.
                        mCnt ++;
                        if (mWaitTime > 0) {
                            mHandler.postDelayed(this, mWaitTime);
                        }
                        else {
                            mHandler.postDelayed(this, 0);
                        }
                    }
                }catch(NullPointerException npe){
                    npe.printStackTrace();
                }
            }
        };
    }

    /* アクションボタンの命令を作成 */
    void CreateActionButton()
    {
        // Fills mAction by rejection sampling: one code 4 in slots 1-8, then ACT_MISS code 3
        // slots, then ACT_RECOVER code 2 slots. The retry loops end only while empty slots remain,
        // so the stage counts must fit in the ten slots.
        int w;

        // Slots 0 and 9 are excluded so that code 4 has a neighbour on both sides.
        do{
            w = mRandom.nextInt(10);
        }
        while(w == 0 || w == 9);

        mAction[w] = 4;

        for(int i = 0;i < (Integer)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.ACT_MISS);i ++)
        {
            // The first miss goes just right of code 4 (w - 1 holds 4) and the second just left (w
            // + 1 holds 4); with code 4 in slot 5 they land in 6 and 4. Rejecting 0 and 9 keeps w
            // - 1 and w + 1 in range.
            if(i == 0){
                do{
                    w = mRandom.nextInt(10);
                }
                while(w == 0 || mAction[w - 1] != 4);

                mAction[w] = 3;
            }else if(i == 1){
                do{
                    w = mRandom.nextInt(10);
                }
                while(w == 9 || mAction[w + 1] != 4);

                mAction[w] = 3;
            }else{
                // Any further misses take any empty slot.
                do{
                    w = mRandom.nextInt(10);
                }
                while(mAction[w] != 0);

                mAction[w] = 3;
            }
        }

        // Recoveries fill empty slots after all the misses are placed.
        for(int i = 0;i < (Integer)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.ACT_RECOVER);i ++)
        {
            do{
                w = mRandom.nextInt(10);
            }
            while(mAction[w] != 0);

            mAction[w] = 2;
        }
    }

    /**
     * Loads every bitmap and sets the layout. surfaceCreated calls it before startLoop because
     * doDraw and setView dereference these fields. Resource names are a string resource prefix
     * plus a number; friend index 0 uses the R.string.piyo text followed by 01.
     */
    void CreateResource()
    {
        int id;
        for(int i = 0;i < FRIEND;i ++)
        {
            id = getResources().getIdentifier(mContext.getString(R.string.piyo)
                    + String.format("%1$02d", (i + 1)), "drawable", mContext.getPackageName());
            switch(i)
            {
                case 0:
                    mPositions[i][0] = 440 * mScale;
                    mPositions[i][1] = 430 * mScale;
                    break;
                case 1:
                    mPositions[i][0] = 560 * mScale;
                    mPositions[i][1] = 470 * mScale;
                    break;
                case 2:
                    mPositions[i][0] = 495 * mScale;
                    mPositions[i][1] = 455 * mScale;
                    break;
                case 3:
                    mPositions[i][0] = 390 * mScale;
                    mPositions[i][1] = 420 * mScale;
                    break;
                case 4:
                    mPositions[i][0] = 350 * mScale;
                    mPositions[i][1] = 390 * mScale;
                    break;
                case 5:
                    mPositions[i][0] = 550 * mScale;
                    mPositions[i][1] = 420 * mScale;
                    break;
                case 6:
                    mPositions[i][0] = 490 * mScale;
                    mPositions[i][1] = 390 * mScale;
                    break;
                case 7:
                    mPositions[i][0] = 430 * mScale;
                    mPositions[i][1] = 375 * mScale;
                    break;
                case 8:
                    mPositions[i][0] = 400 * mScale;
                    mPositions[i][1] = 350 * mScale;
                    break;
                case 9:
                    mPositions[i][0] = 545 * mScale;
                    mPositions[i][1] = 370 * mScale;
                    break;
                case 10:
                    mPositions[i][0] = 480 * mScale;
                    mPositions[i][1] = 320 * mScale;
                    break;
                case 11:
                    mPositions[i][0] = 535 * mScale;
                    mPositions[i][1] = 305 * mScale;
                    break;
            }
            mPiyos[i] = new BitmapWrap(mContext, id, 1.0f);
            mPiyos[i]._x = mPositions[i][0];
            mPiyos[i]._y = mPositions[i][1];
        }

        id = getResources().getIdentifier(mContext.getString(R.string.enemy)
                + String.format("%1$02d", BattleView.STAGE_NO), "drawable", mContext.getPackageName());
        mBird = new BitmapWrap(mContext, id, 1.0f);
        // A normal enemy's bottom sits at y 530; the boss sits further left and lower, with its
        // bottom at 550.
        if(mBoss == 0){
            mBird._x = 40 * mScale;
            mBird._y = 530 * mScale - mBird.getHeight();
        }else{
            mBird._x = -30 * mScale;
            mBird._y = 550 * mScale - mBird.getHeight();
            // Boss stages also load the three previous stages' enemies at 0.7 size, stepped 45
            // right and 40 up: i 0 at x 45 with its bottom at 570, i 2 at x 135 with its bottom at
            // 490.
            for(int i = 0;i < 3;i ++)
            {
                id = getResources().getIdentifier(mContext.getString(R.string.enemy)
                        + String.format("%1$02d", BattleView.STAGE_NO - (i + 1)), "drawable", mContext.getPackageName());
                mBird2[i] = new BitmapWrap(mContext, id, 0.7f);
                mBird2[i]._x = (45 + i * 45) * mScale;
                mBird2[i]._y = (570 - i * 40) * mScale - mBird2[i].getHeight();
            }
        }

        // The pinch overlay is scaled 1.3 times the display scale, or 1.8 for the boss, and placed
        // relative to the enemy's top-left corner.
        Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.pinch);
        if(mBoss == 0){
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * 1.3f * mScale),
                    (int)(tmp.getHeight() * 1.3f * mScale), true);
        }else{
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * 1.8f * mScale),
                    (int)(tmp.getHeight() * 1.8f * mScale), true);
        }
        mBirdPinch = new BitmapWrap(mContext, tmp);
        if(mBoss == 0){
            mBirdPinch._x = mBird._x + mBird.getWidth() * 0.05f;
        }else{
            mBirdPinch._x = mBird._x + mBird.getWidth() * 0.3f;
        }
        if(mBoss == 0){
            mBirdPinch._y = mBird._y + 30 * mScale;
        }else{
            mBirdPinch._y = mBird._y + 60 * mScale;
        }

        PX = 0;
        mLoop = true;
        // Pointer speed per frame comes from the stage speed; 10 at scale 1.5 gives (int)25.5 = 25
        // px.
        SPEED = (int)((Integer)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.SPEED) * mScale * 1.7f);

        mPointer = new BitmapWrap(mContext, R.drawable.arrow, 1.0f);
        mPointer._x = 0.0f;
        mPointer._y = 544 * mScale;

        BITMAP_HALF = mPointer.getWidth() / 2;

        // The bar speed makes the bar cross 640 design px less 2 in the friend count's TIME ms.
        // piyo_time / FRAME is integer division done before the float conversion: 3500 ms gives
        // 100 frames, and at scale 1.0 SPEED_S is 638 / 100, truncated to 6 px.
        int piyo_time = (Integer)Util.mPiyoInfo.get(FRIEND - 1).get(Util.TIME);
        float frame = piyo_time / FRAME;
        int seek_w = (int)(640 * mScale) - 2;
        SPEED_S = (int)((float)seek_w / frame);

        // Fire images are loaded only on boss stages, chosen by friend-count bands (up to 2, 4, 6,
        // 8, then more). Every later use of mFire1 and mFire2 sits behind mBoss == 1 or inside the
        // boss intro.
        if(mBoss == 1){
            int fire_no1,fire_no2;
            if(FRIEND <= 2){
                fire_no1 = R.drawable.fa1;
                fire_no2 = R.drawable.fa2;
            }else if(FRIEND <= 4){
                fire_no1 = R.drawable.fb1;
                fire_no2 = R.drawable.fb2;
            }else if(FRIEND <= 6){
                fire_no1 = R.drawable.fc1;
                fire_no2 = R.drawable.fc2;
            }else if(FRIEND <= 8){
                fire_no1 = R.drawable.fd1;
                fire_no2 = R.drawable.fd2;
            }else{
                fire_no1 = R.drawable.fe1;
                fire_no2 = R.drawable.fe2;
            }

            tmp = BitmapFactory.decodeResource(getResources(), fire_no1);
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale * 1.1f),
                    (int)(tmp.getHeight() * mScale * 1.1f), true);
            mFire1 = new BitmapWrap(mContext, tmp);
            tmp = BitmapFactory.decodeResource(getResources(), fire_no2);
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale * 1.1f),
                    (int)(tmp.getHeight() * mScale * 1.1f), true);
            mFire2 = new BitmapWrap(mContext, tmp);
        }

        mAttack_p = new BitmapWrap(mContext, R.drawable.attack, 1.0f);
        mAttack_p._x = 20 * mScale;
        mAttack_p._y = 320 * mScale;

        // The enemy's attack image is the friends' image mirrored left to right by a -1 x scale.
        Matrix mx = new Matrix();
        mx.postScale(-1, 1);
        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.attack);
        tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale),
                (int)(tmp.getHeight() * mScale), true);
        tmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), mx, true);
        mAttack_b = new BitmapWrap(mContext, tmp);
        mAttack_b._x = 360 * mScale;
        mAttack_b._y = 320 * mScale;

        // Two digit sets, 0-9, at 1.4 times the scale: the first for damage at y 388, the second
        // for recovery at y 418.
        for(int i = 0;i < 10;i ++)
        {
            id = getResources().getIdentifier(mContext.getString(R.string.nw) + i, "drawable", mContext.getPackageName());
            tmp = BitmapFactory.decodeResource(getResources(), id);
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale * 1.4f),
                    (int)(tmp.getHeight() * mScale * 1.4f), true);
            mNumbers[i] = new BitmapWrap(mContext, tmp);
            mNumbers[i]._y = 388 * mScale;
        }

        for(int i = 0;i < 10;i ++)
        {
            id = getResources().getIdentifier(mContext.getString(R.string.nb) + i, "drawable", mContext.getPackageName());
            tmp = BitmapFactory.decodeResource(getResources(), id);
            tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale * 1.4f),
                    (int)(tmp.getHeight() * mScale * 1.4f), true);
            mNumbers_r[i] = new BitmapWrap(mContext, tmp);
            mNumbers_r[i]._y = 418 * mScale;
        }

        // Full-screen image for the code 4 attack, chosen by friend count.
        id = getResources().getIdentifier(mContext.getString(R.string.attack)
                + String.format("%1$02d", FRIEND), "drawable",mContext.getPackageName());
        mSP = new BitmapWrap(mContext, id, 1.0f);
        mSP._x = 0.0f;
        mSP._y = 0.0f;

        mKO1 = new BitmapWrap(mContext, R.drawable.ko_2a, 1.0f);
        mKO1._y = 233 * mScale;
        mKO2 = new BitmapWrap(mContext, R.drawable.ko_2b, 1.0f);
        mKO2._y = 214 * mScale;

        mStopButton = new BitmapWrap(mContext, R.drawable.battle_bt1, 1.0f);
        mStopButton._y = 661 * mScale;
        // Faded stop button: in a mutable ARGB_8888 copy, every pixel's alpha is divided by 3 (255
        // becomes 85) while its colour is kept.
        tmp = BitmapFactory.decodeResource(getResources(), R.drawable.battle_bt1);
        tmp = Bitmap.createScaledBitmap(tmp, (int)(tmp.getWidth() * mScale),
                (int)(tmp.getHeight() * mScale), true);
        int width = tmp.getWidth();
        int height = tmp.getHeight();
        int[] pixels = new int[width * height];
        Bitmap tmp2 = tmp.copy(Bitmap.Config.ARGB_8888, true);
        tmp2.getPixels(pixels, 0, width, 0, 0, width, height);
        int alpha,red,green,blue;
        int pixel;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixel = pixels[ y * width + x];

                alpha = Color.alpha(pixel)/3;
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);

                pixels[ y * width + x] = Color.argb(alpha, red, green, blue);
            }
        }
        tmp2.setPixels(pixels, 0, width, 0, 0, width, height);
        mStopButton2 = new BitmapWrap(mContext, tmp2);
        mStopButton2._y = 661 * mScale;
        // Slot images. Empty codes become 1 here, which changes mAction itself, so stopPiyo never
        // sees 0. Each matrix scales the image 1.2 about its centre and then moves it to its slot;
        // doDraw uses that matrix for the slot under the pointer.
        mActions = new BitmapWrap[10];
        for(int i = 0;i < 10;i ++)
        {
            int mno;

            if(mAction[i] == 0){
                mno = 1;
                mAction[i] = 1;
            }else{
                mno = mAction[i];
            }
            id = getResources().getIdentifier(mContext.getString(R.string.action) + mno, "drawable", mContext.getPackageName());
            mActions[i] = new BitmapWrap(mContext, id, 1.0f);
            // Slots sit side by side, one image width apart.
            mActions[i]._x = mActions[i].getWidth() * i;
            mActions[i]._y = 595 * mScale;
            mActions[i]._mx.postScale(1.2f, 1.2f,
                    mActions[i].getWidth() / 2, mActions[i].getHeight() / 2);	// アクションボタンを拡大宣言をする
            mActions[i]._mx.postTranslate(mActions[i].getWidth() * i, 595 * mScale);	// アクションボタン拡大するの位置設定
        }

        // Same layout, but code 3 shows the code 1 image, for use after setNoMiss.
        mActions2 = new BitmapWrap[10];
        for(int i = 0;i < 10;i ++)
        {
            int mno;
            if(mAction[i] == 3){
                mno = 1;
            }else{
                mno = mAction[i];
            }
            id = getResources().getIdentifier(mContext.getString(R.string.action) + mno, "drawable", mContext.getPackageName());
            mActions2[i] = new BitmapWrap(mContext, id, 1.0f);
            mActions2[i]._x = mActions2[i].getWidth() * i;
            mActions2[i]._y = 595 * mScale;
            mActions2[i]._mx.postScale(1.2f, 1.2f,
                    mActions2[i].getWidth() / 2, mActions2[i].getHeight() / 2);	// アクションボタンを拡大宣言をする
            mActions2[i]._mx.postTranslate(mActions2[i].getWidth() * i, 595 * mScale);	// アクションボタン拡大するの位置設定
        }

        mTutorial = new BitmapWrap(mContext, R.drawable.tutorial, 1.0f);

        mTutorialBtn = new BitmapWrap(mContext, R.drawable.tutorial_bt01, 1.0f);
        // Centred horizontally on the display width.
        mTutorialBtn._x = (Util.getDisplayWidth(mContext) - mTutorialBtn.getWidth()) / 2;
        mTutorialBtn._y = 672 * mScale;

        mCircle = new BitmapWrap(mContext, R.drawable.circle, 1.0f);
        // The sweep circle starts 50 design px above the top; setStretch reads this translation
        // back.
        mCircle._mx.postTranslate(0, -50 * mScale);

        // Double-size circle for the boss intro, starting just above the screen.
        mCircle3 = new BitmapWrap(mContext, R.drawable.circle, 2.0f);
        mCircle3._x = -40 * mScale;
        mCircle3._y = 0 - mCircle3.getHeight();

        // Light image stretched to a 400 design px square for the boss flicker.
        int radius = 400;
        Bitmap light = BitmapFactory.decodeResource(getResources(), R.drawable.hikari);
        light = Bitmap.createScaledBitmap(light, (int)(radius * mScale), (int)(radius * mScale), true);
        mCircle4 = new BitmapWrap(mContext, light);

        mBalloon = new BitmapWrap(mContext, R.drawable.enemy_talk, 1.0f);
        mBalloon._x = 15 * mScale;
        mBalloon._y = 29 * mScale;

        mTalkStr = (String)Util.mBirdInfo.get(BattleView.STAGE_NO - 1).get(Util.DESC);

        mTextSize = (int)(60 * mScale);
        // The later assignment sets the text size to 40 × scale.
        mTextSize = (int)(40 * mScale);
        mTextPaint = new Paint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setARGB(255, 255, 255, 255);
        // The metrics are read after the size is set; setTalk uses their bottom value for line
        // spacing.
        mFontMetrics = mTextPaint.getFontMetrics();

        // At this point tmp is the scaled stop-button bitmap; the faded version is a separate
        // copy.
        tmp.recycle();
    }

    /**
     * startLoop draws straight away, so the bitmaps are loaded first.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        CreateResource();
        startLoop();
    }

    public void surfaceChanged(SurfaceHolder holder,
            int format, int surface_w, int surface_h)
    {
    }

    /**
     * Drops the bitmap references held in these wrappers and logs heap use; mLoop is left
     * unchanged.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        System.out.println("surfaceDestroyed");

        for(int i = 0;i < mActions.length;i ++)
        {
            mActions[i]._bm = null;
        }
        for(int i = 0;i < mActions2.length;i ++)
        {
            mActions2[i]._bm = null;
        }
        mSP._bm = null;
        for(int i = 0;i < mPiyos.length;i ++)
        {
            mPiyos[i]._bm = null;
        }
        mAttack_p._bm = null;
        mBird._bm = null;
        mAttack_b._bm = null;
        mBirdPinch._bm = null;

        System.gc();
        Runtime lo_rt = Runtime.getRuntime();
        System.out.println("usedMemory = " + (int)(lo_rt.totalMemory() - lo_rt.freeMemory()));
        System.out.println("ネイティブ = " + Debug.getNativeHeapAllocatedSize());
    }

    /**
     * A friend attack starts at once only when neither side is attacking; otherwise it is appended
     * to mAttQue_p, which the end of either side's recoil drains one code at a time.
     */
    public void attackPiyo(int q_flg)
    {
        if(mAttFlg_b >= 1){
            mAttQue_p.add(q_flg);
        }else{
            if(mAttFlg_p == 0){
                mAttFlg_p = q_flg;
            }else if(mAttFlg_p >= 1){
                mAttQue_p.add(q_flg);
            }
        }
    }

    /**
     * Enemy attacks do not stack. During a friend attack only one is kept in mAttQue_b and any
     * further one is dropped; while the enemy is already attacking, a new one is ignored.
     */
    public void attackBird(int q_flg)
    {
        if(mAttFlg_p >= 1){
            if(mAttQue_b.size() == 0){
                mAttQue_b.add(q_flg);
            }
        }else{
            if(mAttFlg_b == 0){
                mAttFlg_b = q_flg;
            }
        }
    }

    /**
     * Clears the flags the Runnable checks on entry, so no further frame is posted.
     */
    public void stopLoop()
    {
        mLoop 		= false;
        mLoop_t 	= false;
        mLoopTalk 	= false;
    }

    /**
     * Resets the frame clock so timing counts from now, resumes the intro flags if the intro was
     * running, and posts the first frame. When mPause is set, it paints a single still frame
     * instead.
     */
    public void startLoop()
    {
        mLoop = true;
        if(mTutorialFlg == 2){
            mLoop_t 	= true;
            mLoopTalk 	= true;
        }

        mStart = 0;
        mCnt = 1;

        if (mPause == 0)
        {
            mHandler.post(mRunnable);
        }
        else
        {
            mCanvas = mHolder.lockCanvas();
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            doDraw();
            mHolder.unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Freezes the pointer; setView releases it after 25 frames. Setting mCount_po past 25, as the
     * KO paths do with 99, keeps it frozen because the counter only rises.
     */
    public void stopLoopAndReset()
    {
        mStop = 1;
        mCount_po = 0;
    }

    /**
     * Starts the recovery number roll on the following battle frames.
     */
    public void recoveryPiyo()
    {
        mRecFlg_r = 1;
    }

    /**
     * Starts typing the enemy text from its first character and clears mBarAnim so frames are
     * drawn again.
     */
    public void startTalk()
    {
        mBalloonFlg 			= 1;
        mTalkCnt 				= 0;
        mTalkFlg 				= 1;
        mCount_talk 			= 0;
        mLoopTalk 				= true;
        mBarAnim 				= false;
    }

	public int getNoMiss()
	{
		return mNoMiss;
	}

    /**
     * Turns every miss slot into an attack slot and switches drawing to mActions2, whose images
     * already show code 3 as code 1.
     */
    public void setNoMiss()
    {
        for(int i = 0;i < mAction.length;i ++)
        {
            if(mAction[i] == 3){
                mAction[i] = 1;
            }
        }
        mNoMiss = 1;
    }

    /**
     * Draws the first mTalkCnt + 1 characters, wrapped to 570 design px with breakText. The first
     * baseline is at 46 design px plus the text size, and each line adds 26 + 8 design px plus the
     * font bottom. It draws on mCanvas and is called only from doDraw, while the canvas is locked.
     */
    private void setTalk()
    {
        int maxWidth = (int)(570 * mScale);
        int numChars = Integer.MAX_VALUE;
        int offset = 0;
        int posY = mTextSize;
        String desc = mTalkStr.substring(0, mTalkCnt + 1);
        // Ends when breakText fits no more characters, which happens once offset reaches the end
        // of the text.
        while(numChars != 0)
        {
            String str = desc.substring(offset);
            numChars = mTextPaint.breakText(str, true, maxWidth, null);
            if(numChars != 0)
            {
                String line = desc.substring(offset, offset + numChars);
                mCanvas.drawText(line, 46 * mScale, 46 * mScale + posY, mTextPaint);
                posY += 26 * mScale + mFontMetrics.bottom + 8 * mScale;
                offset = offset + numChars;
            }
        }
    }

    /**
     * Runs the slot under the pointer, and every path freezes the pointer. Code 4 first charges 2
     * through setCornCountMinus; if that fails, it shows a toast, plays the miss sound and sets
     * mNoSP instead of attacking.
     */
    private void stopPiyo()
    {
        int no = mAction[mActionNo];

        if(no == 4)
        {
            boolean result = PrefDAO.setCornCountMinus(mContext, 2);
            mBattleView.cornInvalidate();

            if(result)
            {
            	mNoSP = 0;
                stopLoopAndReset();
                attackPiyo(no);
            }
            else
            {
                Toast.makeText(mContext, mContext.getString(R.string.no_cost), Toast.LENGTH_SHORT).show();
                mNoSP = 1;
                stopLoopAndReset();
                Sound.miss.start();
            }
        }
        else
        {
        	mNoSP = 0;
            stopLoopAndReset();
        }

        // Code 4 matches none of these branches, so it attacks only through the branch above.
        if(no == 1)
        {
            attackPiyo(no);
        }
        else if(no == 2)
        {
            mBattleView.piyoRecovery();
            recoveryPiyo();
        }
        else if(no == 3)
        {
            mHandler.post(new Runnable(){
                public void run() {
                    Sound.miss.start();
                }
            });
        }
    }

    /**
     * Prepares a new sweep: the circle falls 40 design px per frame at 0.2 width, and mCount_t
     * restarts the landing count.
     */
    private void setStretchInit(BitmapWrap _bm)
    {
        mStretchInit= 0;
        mCount_t 	= 0;
        mY_t 		= (int)(40 * mScale);
        mStretch_w 	= 0.2f;
        mCircleFlg 	= 1;
    }

    /**
     * Moves the circle one step toward _bm. The matrix is read and rebuilt every frame, keeping
     * only its y translation. While the circle's top is above the point where its bottom meets
     * _bm's bottom, the circle falls by mY_t; after that, mCount_t counts landed frames.
     */
    private void setStretch(BitmapWrap _bm)
    {
        float[] mx_values = new float[9];
        mCircle._mx.getValues(mx_values);
        mCircle._mx.reset();
        float dst_y = mx_values[Matrix.MTRANS_Y];
        if(mx_values[Matrix.MTRANS_Y] < _bm._y + _bm.getHeight() - mCircle.getHeight()){
            dst_y = mx_values[Matrix.MTRANS_Y] + mY_t;
        }else{
            mCount_t ++;
            // Landing: frames 1 and 2 widen the circle to 0.6 and 1.0; frame 3 hides it, reveals
            // the character and queues the next target while any remain.
            if(mCount_t == 1){
                mStretch_w = 0.6f;
            }else if(mCount_t == 2){
                mStretch_w = 1f;
            }else if(mCount_t == 3){
                mCircleFlg = 0;
                // On boss stages the three minor birds come first, with mViewFlg held at 1; after
                // them, each landing raises mViewFlg and mViewCnt as on normal stages.
                if(mBoss == 0){
                    mViewFlg ++;
                }else{
                    if(mViewCnt2 == 3) mViewFlg ++;
                }
                if(mViewCnt < FRIEND)
                {
                    if(mBoss == 0){
                        mViewCnt ++;
                    }else{
                        if(mViewCnt2 < 3){
                            mViewFlg = 1;
                            mViewCnt2 ++;
                        }
                        if(mViewCnt2 == 3){
                            mViewCnt ++;
                        }
                    }
                    mStretchInit = 1;
                    // Restarts above the screen; setView calls setStretchInit on the next frame,
                    // which resets mCount_t.
                    dst_y = -50 * mScale;

                }
            }
            else if(mCount_t == 10){
                // After the last character nothing resets mCount_t, so it keeps counting: frame 10
                // plays the boss voice and frame 20 ends the sweep.
                if(mBoss == 1){
                    Sound.boss_voice.start();
                }
            }
            else if(mCount_t == 20){
                // Normal stages hand over to BattleView's bar animation; boss stages start three
                // rising circles at the minor birds' feet.
                mLoop_t = false;
                if(mBoss == 0){
                    mBarAnim = true;
                    mBattleView.startBarAnim();
                }else{
                    mBossAnim = true;
                    mCircleFlg = 2;
                    for(int i = 0;i < 3;i ++)
                    {
                        // These wrappers hold no bitmap; only their matrices are used, and they
                        // are drawn with mCircle's bitmap.
                        mCircle2[i] = new BitmapWrap(mContext, null);
                        mCircle2[i]._x = mBird2[i]._x + (mBird2[i].getWidth() - mCircle.getWidth()) / 2;
                        mCircle2[i]._y = mBird2[i]._y + mBird2[i].getHeight() - mCircle.getHeight();
                        mCircle2[i]._mx.postTranslate(mCircle2[i]._x, mCircle2[i]._y);
                    }
                }
            }
        }
        mCircle._mx.postScale(mStretch_w, 1.0f, mCircle.getWidth() / 2, mCircle.getHeight() / 2);
        mCircle._mx.postTranslate(_bm._x + (_bm.getWidth() - mCircle.getWidth()) / 2, dst_y);
    }

    /**
     * Plays a landing in reverse for boss circle idx: widths 1.0, 0.6 and 0.2 over its first three
     * frames, then a rise of mY_t per frame until it is fully above the screen. Circle 0 then
     * counts on to _cnt 10 and moves to stage 1 with the large circle. mStretch_w is shared, which
     * works because all three circles step together.
     */
    private void setStretch2(BitmapWrap _bm, int idx)
    {
        float[] mx_values = new float[9];
        mCircle2[idx]._mx.getValues(mx_values);
        mCircle2[idx]._mx.reset();
        float dst_y = mx_values[Matrix.MTRANS_Y];

        if(mCircle2[idx]._cnt == 0){
            mStretch_w = 1.0f;
            mCircle2[idx]._cnt ++;
        }else if(mCircle2[idx]._cnt == 1){
            mStretch_w = 0.6f;
            mCircle2[idx]._cnt ++;
        }else if(mCircle2[idx]._cnt == 2){
            mStretch_w = 0.2f;
            mCircle2[idx]._cnt ++;
        }else{
            if(mx_values[Matrix.MTRANS_Y] + mCircle.getHeight() > 0){
                dst_y = mx_values[Matrix.MTRANS_Y] - mY_t;
            }else{
                if(idx == 0){
                    if(mCircle2[idx]._cnt == 10){
                        mCircleFlg = 3;
                        mBossAnimStatus = 1;
                    }else{
                        mCircle2[idx]._cnt ++;
                    }
                }else{
                    mCircle2[idx]._cnt ++;
                }
            }
        }

        mCircle2[idx]._mx.postScale(mStretch_w, 1.0f, mCircle.getWidth() / 2, mCircle.getHeight() / 2);
        mCircle2[idx]._mx.postTranslate(_bm._x + (_bm.getWidth() - mCircle.getWidth()) / 2, dst_y);
    }

    /**
     * Paints one frame. Later draws cover earlier ones, so the order of calls is the layering. A
     * NullPointerException ends this frame's drawing early without stopping the loop.
     */
    private void doDraw()
    {
        try{
            if(mTouch == 0) mCanvas.drawBitmap(mStopButton._bm, mStopButton._x, mStopButton._y, mPaint);
            else mCanvas.drawBitmap(mStopButton2._bm, mStopButton2._x, mStopButton2._y, mPaint);

            if(mStopButtonFlg == 1){
                // The bar is a line STROKE px thick, centred in the strip and running from PADDING
                // to PX_S rounded to the nearest px.
                mCanvas.drawLine(PADDING, mStopButton._y + STROKE / 2 + PADDING,
                        (int)(PX_S + 0.5f), mStopButton._y + STROKE / 2 + PADDING, mPaint_S);
            }

            if(mNoMiss == 0){
                for(int i = 0;i < mActions.length;i ++)
                {
                    // The slot under the pointer is drawn with its enlarging matrix; the others
                    // are drawn at their plain positions.
                    if(mActionNo == i) mCanvas.drawBitmap(mActions[i]._bm, mActions[i]._mx, mPaint);
                    else mCanvas.drawBitmap(mActions[i]._bm, mActions[i]._x, mActions[i]._y, mPaint);
                }
            }else{
                for(int i = 0;i < mActions2.length;i ++)
                {
                    if(mActionNo == i) mCanvas.drawBitmap(mActions2[i]._bm, mActions2[i]._mx, mPaint);
                    else mCanvas.drawBitmap(mActions2[i]._bm, mActions2[i]._x, mActions2[i]._y, mPaint);
                }
            }

            if(mTutorialFlg == 1)
            {
                mCanvas.drawBitmap(mTutorial._bm, mTutorial._x, mTutorial._y, mPaint);
                mCanvas.drawBitmap(mTutorialBtn._bm, mTutorialBtn._x, mTutorialBtn._y, mPaint);
            }
            else if(mTutorialFlg == 2)
            {
                if(mCircleFlg == 1){
                    mCanvas.drawBitmap(mCircle._bm, mCircle._mx, mPaint);
                }else if(mCircleFlg == 2){
                    for(int i = 0;i < 3;i ++)
                    {
                        mCanvas.drawBitmap(mCircle._bm, mCircle2[i]._mx, mPaint);
                    }
                }else if(mCircleFlg == 3){
                    mCanvas.drawBitmap(mCircle3._bm, mCircle3._x, mCircle3._y, mPaint);
                }

                // mView is set only by the boss intro.
                if(mView == 1){
                    mCanvas.drawBitmap(mCircle4._bm, mCircle4._x, mCircle4._y, mPaint);
                }else if(mView == 2){
                    mCanvas.drawBitmap(mBird._bm, mBird._x, mBird._y, mPaint);
                }else if(mView == 3){
                    mCanvas.drawBitmap(mFire1._bm, mFire1._mx, mPaint);
                    mCanvas.drawBitmap(mFire2._bm, mFire2._mx, mPaint);
                    mCanvas.drawBitmap(mBird._bm, mBird._x, mBird._y, mPaint);
                }

                // Minor birds are drawn last-revealed first, so bird 0 ends up on top; they stop
                // being drawn once the rising circles start (mCircleFlg 2).
                if(mViewFlg >= 1)
                {
                    if(mBoss == 1){
                        if(mCircleFlg <= 1){
                            for(int i = 0;i < mViewCnt2;i ++)
                            {
                                mCanvas.drawBitmap(mBird2[mViewCnt2 - (i + 1)]._bm,
                                        mBird2[mViewCnt2 - (i + 1)]._x, mBird2[mViewCnt2 - (i + 1)]._y, mPaint);
                            }
                        }
                    }else{
                        mCanvas.drawBitmap(mBird._bm, mBird._x, mBird._y, mPaint);
                    }
                    // A friend shows once mViewFlg - 1 exceeds its index; mViewFlg 3 shows friends
                    // 0 and 1.
                    for(int i = 0;i < PIYO_COUNT;i ++)
                    {
                        if(mPiyoNos[i][0] < mViewFlg - 1){
                            mCanvas.drawBitmap(mPiyos[mPiyoNos[i][0]]._bm,
                                    mPiyos[mPiyoNos[i][0]]._x, mPiyos[mPiyoNos[i][0]]._y, mPaint);
                        }
                    }
                }
                if(mBalloonFlg == 1){
                    mCanvas.drawBitmap(mBalloon._bm, mBalloon._x, mBalloon._y, mPaint);
                }
                if(mTalkFlg == 1){
                    setTalk();
                }
            }
            else if(mTutorialFlg == 0)
            {
                if(mBoss == 1){
                    mCanvas.drawBitmap(mFire1._bm, mFire1._mx, mPaint);
                    mCanvas.drawBitmap(mFire2._bm, mFire2._mx, mPaint);
                }
                if(mFlash_p == 0){
                    for(int i = 0;i < PIYO_COUNT;i ++)
                    {
                        // The table has 12 rows, so rows whose friend index is at or above FRIEND
                        // are skipped, as are rows hidden by a knockout.
                        if(mPiyoNos[i][0] < FRIEND && mPiyoNos[i][1] == 0){
                            mCanvas.drawBitmap(mPiyos[mPiyoNos[i][0]]._bm,
                                    mPiyos[mPiyoNos[i][0]]._x, mPiyos[mPiyoNos[i][0]]._y, mPaint);
                        }
                    }
                }
                if(mFlash_b == 0){
                    mCanvas.drawBitmap(mBird._bm, mBird._x, mBird._y, mPaint);
                    // The pinch overlay is visible while the pinch is on, except on flash frames.
                    if(mBirdPinchFlg == 1 && mBirdPinchFlash == 0)
                        mCanvas.drawBitmap(mBirdPinch._bm, mBirdPinch._x, mBirdPinch._y, mPaint);
                }
                mCanvas.drawBitmap(mPointer._bm, mPointer._x, mPointer._y, mPaint);
            }

            if(mAttImg_p == 1)
                mCanvas.drawBitmap(mAttack_p._bm, mAttack_p._x, mAttack_p._y, mPaint);
            if(mAttImg_b == 1)
                mCanvas.drawBitmap(mAttack_b._bm, mAttack_b._x, mAttack_b._y, mPaint);
            if(mNumFlg == 1)
            {
                // Digits are stored least significant first, and digit i is drawn i widths to the
                // left, so 305 stored as [5, 0, 3] puts the 3 leftmost.
                for(int i = 0;i < mDigits.length;i ++)
                {
                    mCanvas.drawBitmap(mNumbers[mDigits[i]]._bm, mNumbers[mDigits[i]]._x +
                            mNumbers[mDigits[i]].getWidth() * i * -1, mNumbers[mDigits[i]]._y, mPaint);
                }
            }
            if(mNumFlg_r == 1)
            {
                for(int i = 0;i < mDigits_r.length;i ++)
                {
                    mCanvas.drawBitmap(mNumbers_r[mDigits_r[i]]._bm, mNumbers_r[mDigits_r[i]]._x +
                            mNumbers_r[mDigits_r[i]].getWidth() * i * -1, mNumbers_r[mDigits_r[i]]._y, mPaint);
                }
            }
            if(mSPFlg == 1) mCanvas.drawBitmap(mSP._bm, mSP._x, mSP._y, mPaint);
            if(mKOFlg >= 1) mCanvas.drawBitmap(mKO1._bm, mKO1._x, mKO1._y, mPaint);
            if(mKOFlg >= 2) mCanvas.drawBitmap(mKO2._bm, mKO2._x, mKO2._y, mPaint);
        }catch(NullPointerException npe){
            npe.printStackTrace();
        }
    }

    /**
     * Advances one frame of state, run by the frame loop before doDraw. Every animation is a frame
     * count, so its duration scales with FRAME (35 ms). The sections run in a fixed order: intro
     * sweep, boss intro, text, battle logic, then the boss fires.
     */
    private void setView()
    {
        if(mLoop_t)
        {
            // Picks the next sweep target. mViewCnt 0 means the enemy (or minor bird mViewCnt2 on
            // boss stages); otherwise it is friend index mViewCnt - 1, found through the table.
            if(mStretchInit == 1)
            {
                if(mViewCnt != 0){
                    for(int i = 0;i < PIYO_COUNT;i ++)
                    {
                        if(mPiyoNos[i][0] == mViewCnt - 1){
                            mChara = mPiyos[mPiyoNos[i][0]];
                            break;
                        }
                    }
                }else{
                    if(mBoss == 0) mChara = mBird;
                    else mChara = mBird2[mViewCnt2];
                }
                setStretchInit(mChara);
            }
            setStretch(mChara);
        }

        if(mBossAnim)
        {
            // Stage 0 moves all three boss circles every frame.
            if(mBossAnimStatus == 0){
                for(int i = 0;i < 3;i ++)
                {
                    setStretch2(mBird2[i], i);
                }
            }else if(mBossAnimStatus == 1){
                // Stage 1: the large circle falls until its top passes the point where its bottom
                // meets the enemy's bottom, and then the light is placed at the circle.
                mCircle3._y += mY_t;
                if(mCircle3._y > mBird._y + mBird.getHeight() - mCircle3.getHeight()){
                    mBossAnimStatus = 2;
                    mCircle4._x = mCircle3._x;
                    mCircle4._y = mCircle3._y;
                    mCnt1 = 0;
                    mCnt2 = 18;
                    mCnt3 = 0;
                }
            }else if(mBossAnimStatus == 2){
                // Stage 2: after 3 idle frames, the light toggles whenever mCnt1 is a multiple of
                // mCnt2, and mCnt2 shrinks by 10% per toggle (18, 16, 14, 12, 10, 9, ... down to
                // 1), so the flicker speeds up. After 120 counted frames the enemy takes over.
                mCnt1 ++;
                if(mCnt1 >= 4)
                {
                    if(mCnt1 % mCnt2 == 0)
                    {
                        mCnt2 = (int)(mCnt2 * 0.9f);
                        if(mCnt2 < 2) mCnt2 = 1;

                        if(mView == 0) mView = 1;
                        else mView = 0;
                    }
                    mCnt3 ++;
                    if(mCnt3 == 120){
                        mBossAnimStatus = 3;
                        mCircleFlg = 4;
                        mView = 2;
                        mCnt1 = 0;
                        mCnt2 = 3;
                        mCnt3 = 0;
                    }
                }
            }else if(mBossAnimStatus == 3){
                // Stage 3: the enemy toggles every 3 frames. On the 10th toggle it stays visible
                // with the fires, the bar animation and boss music start, and the intro-only
                // bitmaps are released.
                mCnt1 ++;
                if(mCnt1 % mCnt2 == 0)
                {
                    if(mView == 0) mView = 2;
                    else mView = 0;

                    mCnt3 ++;
                    if(mCnt3 == 10){
                        mView = 3;
                        mBossAnim = false;
                        mBarAnim = true;
                        mBattleView.startBarAnim();
                        Sound.boss.start();
                        mCircle3._bm = null;
                        mCircle4._bm = null;
                        for(int i = 0;i < 3;i ++)
                        {
                            mBird2[i]._bm = null;
                        }
                        System.gc();
                    }
                }
            }
        }

        if(mLoopTalk)
        {
            // One character is added every 3 frames. After the last one, 30 more 3-frame ticks (90
            // frames, about 3.2 s) pass before the battle starts.
            mCount_talk ++;
            if(mCount_talk % 3 == 0){
                if(mTalkCnt < mTalkStr.length() - 1){
                    mTalkCnt ++;
                }else{
                    mCount_talk2 ++;
                    if(mCount_talk2 == 30){
                        mLoopTalk = false;
                        mLoopMain = true;
                        mTutorialFlg = 0;
                    }
                }
            }
        }

        if(mLoopMain)
        {
            // Freeze of 25 frames after a tap. An unpaid code 4 re-enables taps at once. Otherwise
            // the cooldown bar starts; while BattleView.mThree is not 0, it is decremented and
            // taps are re-enabled without the bar.
            if(mStop == 1){
                mCount_po++;
                if(mCount_po == 25){
                    if(mNoSP == 1){
                        mTouch = 0;
                    }else{
                        if(BattleView.mThree == 0){
                            mStopButtonFlg = 1;
                        }else{
                            BattleView.mThree --;
                            mTouch = 0;
                        }
                    }
                    mStop = 0;
                }
            }else{
                // The pointer is drawn and judged at its pre-move x. It then bounces: at the right
                // edge its centre is clamped to the width, at the left edge to 0, and the
                // direction flips.
                PX_ACT = PX;
                mPointer._x = PX_ACT;
                if(mReverse == 0) PX += SPEED;
                else PX -= SPEED;

                if (PX + BITMAP_HALF > getWidth())
                {
                    PX = getWidth() - BITMAP_HALF;
                    mReverse = 1;
                }
                else if (PX < 0 - BITMAP_HALF)
                {
                    PX = 0 - BITMAP_HALF;
                    mReverse = 0;
                }
            }

            if(mStopButtonFlg == 1 && mStopButtonFlgStop == 0)
            {
                // When the bar end reaches 2 px short of the width, the bar is hidden and reset
                // and taps are allowed again.
                PX_S += SPEED_S;
                if(PX_S >= getWidth() - 2){
                    mStopButtonFlg 	= 0;
                    mTouch 			= 0;
                    PX_S 			= 0;
                }
            }

            // The slot is the first tenth of the width whose right edge is at or past the pointer
            // centre; at width 640, a centre of 130 gives slot 2 (130 ≤ 192).
            for(int i = 0;i < 10;i ++)
            {
                if(PX_ACT + BITMAP_HALF <= (float)getWidth() / 10 * (i + 1)){
                    mActionNo = i;
                    break;
                }
            }
            // While pinched and not finished, the overlay hides for 3 frames whenever the count is
            // a multiple of 200, 210, 260 or 270; the count wraps before it can overflow.
            if(mBirdPinchFlg == 1 && mBirdPinchEnd == 0){
                mCount_pi ++;

                if(mCount_pi % 200 == 0 || mCount_pi % 210 == 0 || mCount_pi % 260 == 0 || mCount_pi % 270 == 0){
                    mBirdPinchFlash = 1;
                }

                if(mBirdPinchFlash == 1){
                    mCount_pi2 ++;
                    if(mCount_pi2 == 3){
                        mCount_pi2 		= 0;
                        mBirdPinchFlash = 0;
                    }
                }

                if(mCount_pi == Integer.MAX_VALUE){
                    mCount_pi = 0;
                }
            }
            // Knockout blink for the head row: two slow blinks (hidden 25-29 and 60-64), then
            // toggles every 2 frames from 98, ending hidden at 130 when the row leaves the queue.
            if(mOutQue_p.size() > 0){
                mCount_p_out ++;
                if(mCount_p_out == 25) 	mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 30) 	mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 60) 	mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 65) 	mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 98) 	mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 100) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 102) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 104) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 106) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 108) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 110) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 112) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 114) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 116) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 118) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 120) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 122) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 124) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 126) mPiyoNos[mOutQue_p.get(0)][1] = 1;
                if(mCount_p_out == 128) mPiyoNos[mOutQue_p.get(0)][1] = 0;
                if(mCount_p_out == 130){
                    mPiyoNos[mOutQue_p.get(0)][1] = 1;
                    mCount_p_out = 0;
                    mOutQue_p.remove(0);
                }
            }
            if(mNum >= 1){
                // Damage roll: frames 1-7 show random digits, frame 8 the true ones, and frame 25
                // hides them. mNum sets the x: 260 design px for friend damage, 350 for enemy
                // damage.
                mCount_n ++;
                if(mCount_n < 8){
                    Random rnd = new Random();
                    for(int i = 0;i < mDigits_w.length;i ++)
                    {
                        mDigits[i] = rnd.nextInt(10);

                        if(mNum == 1) mNumbers[mDigits[i]]._x = 260 * mScale;
                        else mNumbers[mDigits[i]]._x = 350 * mScale;
                    }
                    mNumFlg = 1;
                }else if(mCount_n == 8){
                    // mDigits now shares mDigits_w's array; the next hit allocates fresh arrays
                    // for both.
                    mDigits = mDigits_w;
                }else if(mCount_n == 25){
                    mCount_n = 0;
                    mNumFlg = 0;
                    mNum = 0;
                }
            }
            if(mAttFlg_p >= 1){
                // Phase 0 steps the friends 14 px left on frames 1 and 2. Code 1 goes straight to
                // phase 1; other codes wait until frame 16, then show the full-screen image with
                // its sound until the sub-counter reaches 40.
                if(mCount_p == 0){
                    mCount_p2 ++;
                    if(mCount_p2 == 1){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_p2 == 2){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                        if(mAttFlg_p == 1){
                            mCount_p = 1;
                            mCount_p2 = 0;
                        }
                    }else if(mCount_p2 >= 16){
                        mCount_p3 ++;
                        if(mCount_p3 == 1){
                            mSPFlg = 1;
                            Sound.piyo02.start();
                        }
                        if(mCount_p3 == 40){
                            mSPFlg = 0;
                            mCount_p = 1;
                            mCount_p2 = 0;
                            mCount_p3 = 0;
                        }
                    }
                }
                // This is not an else-if, so phase 1 starts counting in the same frame that phase
                // 0 ends. After 6 frames the attack image and sound appear.
                if(mCount_p == 1){
                    mCount_p2 ++;
                    if(mCount_p2 == 6){
                        mAttImg_p = 1;
                        mCount_p = 2;
                        mCount_p2 = 0;

                        Sound.piyo01.start();
                    }
                }else if(mCount_p == 2){
                    // Phase 2 shakes the enemy and its pinch overlay by 14 px on even frames 6-20.
                    // Frame 22 applies damage with multiplier 1.0 for code 1 and 2.5 otherwise.
                    mCount_p2 ++;
                    if(mCount_p2 == 6){
                        mBird._x 		= mBird._x - 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x - 14 * mScale;
                    }else if(mCount_p2 == 8){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                    }else if(mCount_p2 == 10){
                        mBird._x 		= mBird._x - 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x - 14 * mScale;
                    }else if(mCount_p2 == 12){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                    }else if(mCount_p2 == 14){
                        mBird._x 		= mBird._x - 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x - 14 * mScale;
                    }else if(mCount_p2 == 16){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                    }else if(mCount_p2 == 18){
                        mBird._x 		= mBird._x - 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x - 14 * mScale;
                    }else if(mCount_p2 == 20){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                    }else if(mCount_p2 == 22){
                        if(mAttFlg_p == 1) mWin_p = mBattleView.piyoAttack(1.0f);
                        else mWin_p = mBattleView.piyoAttack(2.5f);
                        // Result 3 ends the battle: the pointer freezes for good, pinch flashing
                        // and the bar halt, and the battle and boss sounds stop. Phase 2 then
                        // continues to the KO from frame 40.
                        if(mWin_p == 3){
                            mStop = 1;
                            mCount_po = 99;
                            mBirdPinchEnd = 1;
                            mBirdPinchFlash = 0;
                            mStopButtonFlgStop = 1;

                            Sound.battle.stop();
                            Sound.boss.stop();
                        }
                        if(mWin_p == 2) mBirdPinchFlg = 1;

                        // Splits ATTACK_P into digits, least significant first: 305 gives 5, 0, 3.
                        int val = BattleView.ATTACK_P;
                        mDigits = new int[String.valueOf(val).length()];
                        mDigits_w = new int[String.valueOf(val).length()];
                        for(int i = 0;i < mDigits_w.length;i ++)
                        {
                            mDigits_w[i] = val % 10;
                            val /= 10;
                            mNumbers[mDigits_w[i]]._x = 260 * mScale;
                        }
                        mNum = 1;

                        mBird._x 		= mBird._x - 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x - 14 * mScale;
                    }else if(mCount_p2 == 25){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;

                        // Only a non-final hit moves on to the recoil.
                        if(mWin_p != 3){
                            mCount_p = 3;
                            mCount_p2 = 0;
                        }
                    }else if(mCount_p2 >= 40){
                        // KO: KO1 slides from 650 to 50 design px in 100 px steps over counts 1-7,
                        // KO2 slides from 640 to 0 in 128 px steps over counts 21-26, and at 75
                        // the loop stops and piyoWin is called.
                        mCount_p3 ++;
                        if(mCount_p3 == 1) Sound.ko.start();
                        if(mCount_p3 < 8){
                            mKOFlg = 1;
                            mKO1._x = (650 - mMove * 100) * mScale;
                            mMove ++;
                        }else if(mCount_p3 == 8){
                            mMove = 0;
                        }
                        if(mCount_p3 >= 21 && mCount_p3 < 27)
                        {
                            mKOFlg = 2;
                            mKO2._x = (640 - mMove * 128) * mScale;
                            mMove ++;
                        }
                        if(mCount_p3 == 75){
                            stopLoop();
                            mBattleView.piyoWin();
                        }
                    }
                }else if(mCount_p == 3){
                    // Phase 3 blinks the enemy every 2 frames for 18 frames, then moves the
                    // friends back 28 px, undoing both wind-up steps.
                    mCount_p2 ++;
                    if(mCount_p2 % 2 == 0){
                        if(mFlash_b == 0) mFlash_b = 1;
                        else mFlash_b = 0;
                    }
                    if(mCount_p2 == 18){
                        mAttImg_p = 0;
                        mCount_p = 0;
                        mCount_p2 = 0;
                        mCount_p3 = 0;
                        mFlash_b = 0;

                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 28 * mScale;
                        }

                        // A waiting enemy attack goes first and stays in mAttQue_b until its own
                        // recoil removes it; otherwise the next queued friend attack starts.
                        if(mAttQue_b.size() > 0){
                            mAttFlg_b = mAttQue_b.get(0);
                            mAttFlg_p = 0;
                        }else if(mAttQue_p.size() > 0){
                            mAttFlg_p = mAttQue_p.get(0);
                            mAttQue_p.remove(0);
                        }else{
                            mAttFlg_p = 0;
                        }
                    }
                }
            }
            // The enemy timer adds FRAME per frame, not wall time; with mBirdTime 3000, an attack
            // is requested every 86 frames. Each request is critical (code 4) with a chance of
            // mCritical percent.
            mAttackBird += FRAME;
            if(mAttackBird >= mBirdTime){
                mAttackBird = 0;
                Random rnd = new Random();
                int no = rnd.nextInt(100);
                if(no < mCritical){
                    attackBird(4);
                }else{
                    attackBird(1);
                }
            }
            if(mAttFlg_b >= 1){
                // Enemy phase 0 steps right 14 px on frames 1 and 2, carrying the overlay and
                // fires with it. Code 1 moves on. Otherwise, from frame 16 the enemy charges 46 px
                // per frame, wraps from past the right edge to just off the left, and ends the
                // charge once back at 28 design px.
                if(mCount_b == 0){
                    mCount_b2 ++;
                    if(mCount_b2 == 1){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                        if(mBoss == 1){
                            mFX1 += 14 * mScale;
                            mFX2 += 14 * mScale;
                        }
                    }else if(mCount_b2 == 2){
                        mBird._x 		= mBird._x + 14 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 14 * mScale;
                        if(mBoss == 1){
                            mFX1 += 14 * mScale;
                            mFX2 += 14 * mScale;
                        }
                        if(mAttFlg_b == 1){
                            mCount_b = 1;
                            mCount_b2 = 0;
                        }
                    }else if(mCount_b2 >= 16){
                        mBird._x 		= mBird._x + 46 * mScale;
                        mBirdPinch._x 	= mBirdPinch._x + 46 * mScale;
                        if(mBoss == 1){
                            mFX1 += 46 * mScale;
                            mFX2 += 46 * mScale;
                        }
                        if(mBird._x >= getWidth()){
                            mBird._x 		= mBird._x - getWidth() - mBird.getWidth();
                            mBirdPinch._x 	= mBirdPinch._x - getWidth() - mBird.getWidth();
                            if(mBoss == 1){
                                mFX1 = mFX1 - getWidth() - mBird.getWidth();
                                mFX2 = mFX2 - getWidth() - mBird.getWidth();
                            }
                            mSPFlg_b = 1;
                        }
                        if(mSPFlg_b == 1 && mBird._x >= 0 * mScale + 28 * mScale){
                            mSPFlg_b = 0;
                            mCount_b = 1;
                            mCount_b2 = 0;
                        }
                    }
                }
                // After 10 frames the enemy's attack image and sound appear.
                if(mCount_b == 1){
                    mCount_b2 ++;
                    if(mCount_b2 == 10){
                        mAttImg_b = 1;
                        mCount_b = 2;
                        mCount_b2 = 0;

                        Sound.bird.start();
                    }
                }else if(mCount_b == 2){
                    // Phase 2 shakes the friends on even frames 6-20. Frame 22 applies damage with
                    // multiplier 1.0 for code 1, or 2.0 otherwise.
                    mCount_b2 ++;
                    if(mCount_b2 == 6){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_b2 == 8){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 14 * mScale;
                        }
                    }else if(mCount_b2 == 10){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_b2 == 12){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 14 * mScale;
                        }
                    }else if(mCount_b2 == 14){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_b2 == 16){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 14 * mScale;
                        }
                    }else if(mCount_b2 == 18){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_b2 == 20){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 14 * mScale;
                        }
                    }else if(mCount_b2 == 22){
                        if(mAttFlg_b == 1) mWin_b = mBattleView.birdAttack(1.0f);
                        else mWin_b = mBattleView.birdAttack(2.0f);
                        // A true result freezes the pointer for good and stops the battle and boss
                        // sounds; the KO follows from frame 40.
                        if(mWin_b){
                            mStop = 1;
                            mCount_po = 99;

                            Sound.battle.stop();
                            Sound.boss.stop();
                        }

                        int val = BattleView.ATTACK_B;
                        mDigits = new int[String.valueOf(val).length()];
                        mDigits_w = new int[String.valueOf(val).length()];
                        for(int i = 0;i < mDigits.length;i ++)
                        {
                            mDigits_w[i] = val % 10;
                            val /= 10;
                            mNumbers[mDigits_w[i]]._x = 350 * mScale;
                        }
                        mNum = 2;

                        // At most one friend drops per hit, once HP falls below the next
                        // threshold, mPiyo_hp_max / FRIEND × (FRIEND - (mFriendOut + 1)). With 4
                        // friends and a max of 400 the thresholds are 300, 200 and 100. mFriendOut
                        // < FRIEND - 1 keeps one friend in.
                        if(FRIEND > 1){
                            if(mFriendOut < FRIEND - 1){
                                if(!mWin_b){
                                    if(BattleView.mPiyo_hp < BattleView.mPiyo_hp_max / FRIEND * (FRIEND - (mFriendOut + 1))){
                                        int no = 0;
                                        boolean loop = true;
                                        mFriendOut ++;
                                        Random rnd = new Random();
                                        while(loop)
                                        {
                                            // Picks from indices 0 to FRIEND - 2, so the last
                                            // friend index is never picked. At most FRIEND - 2
                                            // indices are taken at this point, so the retry loop
                                            // ends.
                                            no = rnd.nextInt(FRIEND - 1);
                                            boolean flg = false;

                                            for(int i = 0;i < mOutNos.size();i ++)
                                            {
                                                if(mOutNos.get(i) == no){
                                                    flg = true;
                                                    break;
                                                }
                                            }
                                            if(!flg){
                                                mOutNos.add(no);
                                                loop = false;
                                            }
                                        }
                                        // Maps the piyo index back to its row in mPiyoNos. The out
                                        // queue stores rows, not piyo indices.
                                        for(int i = 0;i < PIYO_COUNT;i ++)
                                        {
                                            if(mPiyoNos[i][0] == no){
                                                mOutQue_p.add(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x -= 14 * mScale;
                        }
                    }else if(mCount_b2 == 25){
                        for(BitmapWrap bw : mPiyos)
                        {
                            bw._x += 14 * mScale;
                        }
                        // Only a non-final hit moves on to the recoil.
                        if(!mWin_b){
                            mCount_b = 3;
                            mCount_b2 = 0;
                        }
                    }else if(mCount_b2 >= 40){
                        // The same KO sequence as the friends' win, ending with birdWin.
                        mCount_b3 ++;
                        if(mCount_b3 == 1) Sound.ko.start();
                        if(mCount_b3 < 8){
                            mKOFlg = 1;
                            mKO1._x = (650 - mMove * 100) * mScale;
                            mMove ++;
                        }else if(mCount_b3 == 8){
                            mMove = 0;
                        }
                        if(mCount_b3 >= 21 && mCount_b3 < 27)
                        {
                            mKOFlg = 2;
                            mKO2._x = (640 - mMove * 128) * mScale;
                            mMove ++;
                        }
                        if(mCount_b3 == 75){
                            stopLoop();
                            mBattleView.birdWin();
                        }
                    }
                }else if(mCount_b == 3){
                    // Phase 3 blinks the friends every 2 frames for 18 frames.
                    mCount_b2 ++;
                    if(mCount_b2 % 2 == 0){
                        if(mFlash_p == 0) mFlash_p = 1;
                        else mFlash_p = 0;
                    }
                    if(mCount_b2 == 18){
                        mAttImg_b = 0;
                        mCount_b = 0;
                        mCount_b2 = 0;
                        mFlash_p = 0;

                        // Snaps the enemy home. zure is its offset from home + 28, so subtracting
                        // 28 + zure puts it on 40 design px (-30 for the boss) wherever the charge
                        // left it, apart from the fraction the int cast drops. The overlay and
                        // fires move by the same amount.
                        int zure;

                        if(mBoss == 0){
                            zure = (int)(mBird._x - (40 * mScale + 28 * mScale));
                        }else{
                            zure = (int)(mBird._x - (-30 * mScale + 28 * mScale));
                        }
                        mBird._x 		= mBird._x - 28 * mScale - zure;
                        mBirdPinch._x 	= mBirdPinch._x - 28 * mScale - zure;
                        if(mBoss == 1){
                            mFX1 = mFX1 - 28 * mScale - zure;
                            mFX2 = mFX2 - 28 * mScale - zure;
                        }
                        mAttFlg_b = 0;
                        // Removes the queue entry that the friends' recoil promoted, if there is
                        // one, then starts a waiting friend attack.
                        if(mAttQue_b.size() > 0) mAttQue_b.remove(0);

                        if(mAttQue_p.size() > 0){
                            mAttFlg_p = mAttQue_p.get(0);
                            mAttQue_p.remove(0);
                        }
                    }
                }
            }
            if(mRecFlg_r == 1){
                // Recovery roll: frame 1 plays the sound and splits RECOVERY_P into digits; frames
                // 1-7 show random digits, frame 8 the true ones, and frame 25 clears the effect.
                mCount_r ++;
                if(mCount_r == 1){
                    Sound.recovery.start();
                    int val = BattleView.RECOVERY_P;
                    mDigits_r = new int[String.valueOf(val).length()];
                    mDigits_w_r = new int[String.valueOf(val).length()];
                    for(int i = 0;i < mDigits_w_r.length;i ++)
                    {
                        mDigits_w_r[i] = val % 10;
                        val /= 10;
                        mNumbers_r[mDigits_w_r[i]]._x = 400 * mScale;
                    }
                }
                if(mCount_r < 8){
                    Random rnd = new Random();
                    for(int i = 0;i < mDigits_w_r.length;i ++)
                    {
                        mDigits_r[i] = rnd.nextInt(10);
                        mNumbers_r[mDigits_r[i]]._x = 400 * mScale;
                    }
                    mNumFlg_r = 1;
                }
                if(mCount_r == 8) mDigits_r = mDigits_w_r;
                if(mCount_r == 25){
                    mRecFlg_r = 0;
                    mNumFlg_r = 0;
                    mCount_r = 0;
                }
            }
        }

        if(mBoss == 1){
            // On boss stages the fires animate on every frame setView runs, intro included. Every
            // 4 frames, mCnt1_f ping-pongs over 0-10 for angles 355° to 5° and mCnt2_f over 0-8
            // for 356° to 4°; each fire rotates about its bottom centre and is shifted by mFX1 or
            // mFX2.
            mCount_f ++;
            if(mCount_f >= 4){
                mCount_f = 0;

                switch(mCnt1_f)
                {
                    case 0:
                        mDeg1 = 355;
                        break;
                    case 1:
                        mDeg1 = 356;
                        break;
                    case 2:
                        mDeg1 = 357;
                        break;
                    case 3:
                        mDeg1 = 358;
                        break;
                    case 4:
                        mDeg1 = 359;
                        break;
                    case 5:
                        mDeg1 = 0;
                        break;
                    case 6:
                        mDeg1 = 1;
                        break;
                    case 7:
                        mDeg1 = 2;
                        break;
                    case 8:
                        mDeg1 = 3;
                        break;
                    case 9:
                        mDeg1 = 4;
                        break;
                    case 10:
                        mDeg1 = 5;
                        break;
                }
                switch(mCnt2_f)
                {
                    case 0:
                        mDeg2 = 356;
                        break;
                    case 1:
                        mDeg2 = 357;
                        break;
                    case 2:
                        mDeg2 = 358;
                        break;
                    case 3:
                        mDeg2 = 359;
                        break;
                    case 4:
                        mDeg2 = 0;
                        break;
                    case 5:
                        mDeg2 = 1;
                        break;
                    case 6:
                        mDeg2 = 2;
                        break;
                    case 7:
                        mDeg2 = 3;
                        break;
                    case 8:
                        mDeg2 = 4;
                        break;
                }

                if(mReverse1_f == 0) mCnt1_f ++;
                else mCnt1_f --;
                if(mReverse2_f == 0) mCnt2_f ++;
                else mCnt2_f --;

                if(mCnt1_f == 10) mReverse1_f = 1;
                else if(mCnt1_f == 0) mReverse1_f = 0;
                if(mCnt2_f == 8) mReverse2_f = 1;
                else if(mCnt2_f == 0) mReverse2_f = 0;

                mFire1._mx.reset();
                mFire2._mx.reset();
                mFire1._mx.postRotate(mDeg1, mFire1.getWidth() / 2, mFire1.getHeight());
                mFire2._mx.postRotate(mDeg2, mFire2.getWidth() / 2, mFire2.getHeight());
                mFire1._mx.postTranslate(60 * mScale + mFX1, 100 * mScale);
                mFire2._mx.postTranslate(100 * mScale + mFX2, 300 * mScale);
            }
        }
    }

    /**
     * In battle, a press anywhere across the stop-button strip's height runs stopPiyo, then no
     * more until mTouch is cleared. On the tutorial card, a press on the button starts the intro,
     * its sound, and the battle music on normal stages, and drops the tutorial images, which only
     * state 1 draws. Returning true keeps the gesture's later events coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if(mTutorialFlg == 0)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (event.getX() >= 0.0f
                            && event.getX() <= this.getWidth()
                            && event.getY() <= mStopButton._y + mStopButton.getHeight()
                            && event.getY() >= mStopButton._y
                            && mTouch == 0)
                    {
                        mTouch = 1;
                        stopPiyo();
                    }
                    break;
                default:
                    break;
            }
        }
        else if(mTutorialFlg == 1)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (event.getX() >= (this.getWidth() - mTutorialBtn.getWidth()) / 2
                            && event.getX() <= (this.getWidth() - mTutorialBtn.getWidth()) / 2 + mTutorialBtn.getWidth()
                            && event.getY() <= mTutorialBtn._y + mTutorialBtn.getHeight()
                            && event.getY() >= mTutorialBtn._y)
                    {
                        mTutorialFlg = 2;
                        mStretchInit = 1;
                        mViewCnt = 0;
                        mViewCnt2 = 0;
                        mCount_t = 0;

                        Sound.touch.play();
                        if(mBoss == 0) Sound.battle.start();

                        mTutorial = null;
                        mTutorialBtn = null;
                        mLoop_t = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }
}
