/*
 * Static accessors for the game's saved counters and flags. Each getter reads through getSettings
 * from the base class and gives its own default for a missing key. Each setter writes through
 * getEditor and commits before returning. The corn methods link two stored values: the corn cap
 * comes from the Util.mPiyoInfo entry chosen by the stored friend count. So setFriendCount changes
 * the cap that setCornCount and isCornMax test against.
 */
package tw.talrolor.NekonekoWars.db;

import android.content.Context;
import android.content.SharedPreferences;

import tw.talrolor.NekonekoWars.R;
import tw.fenvilix.lib.Util;
import tw.fenvilix.lib.db.PrefBase;

public class PrefDAO extends PrefBase{
    // SharePreferenceのキー定義
    private static final String ASK_REVIEW = "AskReview";			// 評価依頼フラグ
    private static final String BOOT_COUNT = "BootCount"; 			// 起動回数
    private static final String FRIEND_COUNT = "FriendCount"; 		// ピョ出現回数
    private static final String STAGE_COUNT = "StageCount"; 			// ステージ数
    private static final String PIYO_HP = "PiyoHP"; 				// ピョHP
    private static final String GAME_COUNT = "GameCount";			// 対戦回数
    private static final String CORN_COUNT = "CornCount";			// コーン数
    private static final String PIYO_INIT = "PiyoInit";				// ピョ初期化フラグ
    private static final String HOME_TIME = "HomeTime";				// HOME_TIME
    private static final String SOUND_ENABLED = "SoundEnabled";


    // 起動回数
    public static int getBootCount(Context context){
    	return getSettings(context).getInt(BOOT_COUNT, 0);
    }
    public static void setBootCount(Context context, int count){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(BOOT_COUNT, count);
		editor.commit();
    }
    // ピョ出現回数
    public static int getFriendCount(Context context){
    	// Defaults to 1 because the corn methods use this value minus one as a list index, so a
    	// missing key selects the first entry.
    	return getSettings(context).getInt(FRIEND_COUNT, 1);
    }
    public static void setFriendCount(Context context, int count){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(FRIEND_COUNT, count);
		editor.commit();
    }
    // ステージ数
    public static int getStageCount(Context context){
    	return getSettings(context).getInt(STAGE_COUNT, 1);
    }
    public static void setStageCount(Context context, int count){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(STAGE_COUNT, count);
		editor.commit();
    }
    // ピョHP
    public static int getPiyoHP(Context context){
    	return getSettings(context).getInt(PIYO_HP, 0);
    }
    public static void setPiyoHP(Context context, int count){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(PIYO_HP, count);
		editor.commit();
    }
    // ピョ初期化フラグ
    public static boolean getPiyoInit(Context context){
    	return getSettings(context).getBoolean(PIYO_INIT, false);
    }
    /**
     * Only ever stores true; no method here clears the flag.
     */
    public static void setPiyoInit(Context context){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putBoolean(PIYO_INIT, true);
		editor.commit();
    }
    // コーンの数
    public static int getCornCount(Context context){
    	return getSettings(context).getInt(CORN_COUNT, 0);
    }
    /**
     * Adds count to the stored corn and returns true when the total reaches the cap or was already
     * above it. With plusflg 0, an add that goes past the cap is clamped to the cap, and a total
     * already above the cap is written back unchanged. Any other plusflg adds the full count, even
     * past the cap. Example with cap 10: corn 8 plus count 5 stores 10 with plusflg 0, or 13
     * otherwise, and both return true; corn 3 plus count 2 stores 5 and returns false.
     */
    public static boolean setCornCount(Context context, int count, int plusflg){
    	// コーン最大値
    	int max = (Integer)Util.mPiyoInfo.get(getFriendCount(context)-1).get(Util.CORN_MAX);
    	// コーン取得数
    	int cornCount = getCornCount(context);
    	
    	boolean flg = false;
    	if(cornCount > max){
    		flg = true;
    		if(plusflg != 0){
    			cornCount = cornCount + count;
    		}
    		
    	}else if(cornCount + count >= max){
    		// Also catches a total exactly equal to the cap, so corn 7 plus 3 with cap 10 returns
    		// true and stores 10 either way.
    		flg = true;
    		if(plusflg != 0){
    			cornCount = cornCount + count;
    		}else{
    			cornCount = max;
    		}
    		
    	}else{
    		cornCount = cornCount + count;
    	}
    	
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(CORN_COUNT, cornCount);
		editor.commit();
    	return flg;
    }
    
    /**
     * Subtracts only when the result stays zero or above, and returns whether it did. Otherwise
     * nothing is written: corn 5 minus 7 leaves 5 and returns false, while 5 minus 5 stores 0 and
     * returns true.
     */
    public static boolean setCornCountMinus(Context context, int count){
    	// コーン取得数
    	int cornCount = getCornCount(context);
    	boolean flg = false;
    	if(cornCount - count >= 0){
	    	cornCount = cornCount - count;
	    	flg = true;
	    	SharedPreferences.Editor editor = getEditor(context);
	    	editor.putInt(CORN_COUNT, cornCount);
			editor.commit();
    	}
    	return flg;
    }
    
    // コーンの数がMAXかどうか判定
    public static boolean isCornMax(Context context){
    	// コーン最大値
    	int max = (Integer)Util.mPiyoInfo.get(getFriendCount(context)-1).get(Util.CORN_MAX);
    	// コーン取得数
    	int cornCount = getCornCount(context);
        
    	boolean flg = false;
    	// Uses the same cap lookup as setCornCount, and the >= test matches its true result. A
    	// total pushed past the cap with a nonzero plusflg therefore still counts as full.
    	if(cornCount >= max){
    		flg = true;
    	}
    	return flg;
    }
    
    // HOME_TIME
    public static long getHomeTime(Context context){
    	return getSettings(context).getLong(HOME_TIME, 0);
    }
    public static void setHomeTime(Context context, long time){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putLong(HOME_TIME, time);
		editor.commit();
    }
    // 評価依頼フラグ
    public static boolean getAskReview(Context context){
    	// A missing key reads as true, so the review request stays enabled until setAskReview
    	// stores false.
    	return getSettings(context).getBoolean(ASK_REVIEW, true);
    }
    public static void setAskReview(Context context, boolean askreview){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putBoolean(ASK_REVIEW, askreview);
		editor.commit();
    }
    // サウンド有効
    public static boolean getSoundEnabled(Context context){
    	// Sound defaults to on. The Sound wrappers read this before every start or play, so a
    	// change takes effect on the next call without reloading anything.
    	return getSettings(context).getBoolean(SOUND_ENABLED, true);
    }
    public static void setSoundEnabled(Context context, boolean soundEnabled){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putBoolean(SOUND_ENABLED, soundEnabled);
		editor.commit();
    }
    // 対戦回数
    public static int getGameCount(Context context){
    	return getSettings(context).getInt(GAME_COUNT, 0);
    }
    // 対戦回数
    public static String getGameCountStr(Context context){
    	// Places the stored count, default 0, between the challenging and count string resources
    	// with no added spaces. For example, count 12 gives the challenging text, then 12, then
    	// the count text.
    	return context.getString(R.string.challenging) + getSettings(context).getInt(GAME_COUNT, 0) + context.getString(R.string.count);
    }
    // 対戦回数set
    public static void setGameCount(Context context, int count){
    	SharedPreferences.Editor editor = getEditor(context);
    	editor.putInt(GAME_COUNT, count);
		editor.commit();
    }
    
}
