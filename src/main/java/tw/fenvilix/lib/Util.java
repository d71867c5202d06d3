/*
 * Loads two CSV asset files into shared static lists of maps keyed by the string constants, strips
 * drawables and web views off views, and scales sizes and margins from a 640-pixel-wide reference
 * layout to the real display width. Callers must run setPiyoInfo and setBirdInfo before reading
 * mPiyoInfo or mBirdInfo, which stay null until then. The sizing and positioning helpers all pass
 * their numbers through getImageSize, so sizes and margins scale by one shared width ratio. It
 * also resolves resource IDs by name and attaches an ad view to a layout.
 */
package tw.fenvilix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ad_stir.webview.AdstirMraidView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.talrolor.NekonekoWars.R;

public class Util {

    /**
     * Keys for the maps built by setPiyoInfo; DESC, ATTACK_MIN, ATTACK_MAX and TIME are also
     * reused by setBirdInfo.
     */
    public static final String LEVEL = "level";
    public static final String FRIEND = "friend";
    public static final String DESC = "desc";
    public static final String HP_MIN = "hp_min";
    public static final String HP_MAX = "hp_max";
    public static final String HP_INC = "hp_inc";
    public static final String ATTACK_MIN = "attack_min";
    public static final String ATTACK_MAX = "attack_max";
    public static final String CORN_MIN = "corn_min";
    public static final String CORN_MAX = "corn_max";
    public static final String TIME = "time";
    
    /**
     * Keys used only by setBirdInfo; note that ACT_RECOVER holds the text "act_recovery".
     */
    public static final String NUMBER = "number";
    public static final String BIRD = "bird";
    public static final String HP = "hp";
    public static final String BOSS = "boss";
    public static final String STAGE = "stage";
    public static final String SPEED = "speed";
    public static final String CORN = "corn";
    public static final String ACT_ATTACK = "act_attack";
    public static final String ACT_RECOVER = "act_recovery";
    public static final String ACT_MISS = "act_miss";
    public static final String CRITICAL = "critical";
    
    /**
     * Only SUPPORTSIZEX is read here, as the divisor for every scale; both fields are non-final,
     * so changing them at runtime changes every later result.
     */
    public static int SUPPORTSIZEX = 640;
    public static int SUPPORTSIZEY = 960;

    /**
     * Null until the matching loader runs; each load replaces the list instead of appending to it.
     */
    public static ArrayList<HashMap<String, Object>> mPiyoInfo = null;
    public static ArrayList<HashMap<String, Object>> mBirdInfo = null;

    /**
     * ひよこー情報取得
     * @param context コンテキスト
     */
    public static void setPiyoInfo(Context context){
        // The list is replaced before the asset is opened, so if opening fails the field holds an
        // empty list, not the previous rows.
        mPiyoInfo = new ArrayList<HashMap<String, Object>>();
        try (InputStream is = context.getResources().getAssets().open("piyo.csv")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while( (line=br.readLine()) != null ) {
                // Blank lines are skipped.
                if(!line.equals("")) {
                    // A line needs at least ten commas to match; lines with fewer are skipped by
                    // find(). The groups are greedy, so extra commas end up in the first group,
                    // e.g. "1,x,2,a,3,4,5,6,7,8,9,10" puts "1,x" in group 1.
                    Pattern p = Pattern.compile("(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        // Integer.valueOf throws NumberFormatException on any non-digit text,
                        // including spaces around a value; only IOException is caught, so such a
                        // row stops the load with an exception.
                        hm.put(LEVEL, Integer.valueOf(m.group(1)));
                        hm.put(FRIEND, m.group(2));
                        hm.put(DESC, m.group(3));
                        hm.put(HP_MIN, Integer.valueOf(m.group(4)));
                        hm.put(HP_MAX, Integer.valueOf(m.group(5)));
                        hm.put(HP_INC, Integer.valueOf(m.group(6)));
                        hm.put(ATTACK_MIN, Integer.valueOf(m.group(7)));
                        hm.put(ATTACK_MAX, Integer.valueOf(m.group(8)));
                        hm.put(CORN_MIN, Integer.valueOf(m.group(9)));
                        hm.put(CORN_MAX, Integer.valueOf(m.group(10)));
                        hm.put(TIME, Integer.valueOf(m.group(11)));
                        mPiyoInfo.add(hm);
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is only printed; rows added before it remain in the list.
            e.printStackTrace();
        }
    }

    /**
     * ぴよ情報取得
     * @param context コンテキスト
     */
    public static void setBirdInfo(Context context){
        // Replaced before opening, as in setPiyoInfo.
        mBirdInfo = new ArrayList<HashMap<String, Object>>();
        try (InputStream is = context.getResources().getAssets().open("bird.csv")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while( (line=br.readLine()) != null ) {
                if(!line.equals("")) {
                    // Fifteen columns, so at least fourteen commas are needed; the same greedy
                    // rule puts any extra commas into the first group.
                    Pattern p = Pattern.compile("(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*),(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        HashMap<String, Object> hm = new HashMap<String, Object>();
                        // NUMBER, BIRD, DESC and STAGE stay strings, TIME is a Long and CRITICAL a
                        // Float, so readers must cast each key to its own type.
                        hm.put(NUMBER, m.group(1));
                        hm.put(BIRD, m.group(2));
                        hm.put(DESC, m.group(3));
                        hm.put(HP, Integer.valueOf(m.group(4)));
                        hm.put(ATTACK_MIN, Integer.valueOf(m.group(5)));
                        hm.put(ATTACK_MAX, Integer.valueOf(m.group(6)));
                        hm.put(TIME, Long.valueOf(m.group(7)));
                        hm.put(BOSS, Integer.valueOf(m.group(8)));
                        hm.put(STAGE, m.group(9));
                        hm.put(SPEED, Integer.valueOf(m.group(10)));
                        hm.put(CORN, Integer.valueOf(m.group(11)));
                        hm.put(ACT_ATTACK, Integer.valueOf(m.group(12)));
                        hm.put(ACT_RECOVER, Integer.valueOf(m.group(13)));
                        hm.put(ACT_MISS, Integer.valueOf(m.group(14)));
                        hm.put(CRITICAL, Float.valueOf(m.group(15)));
                        mBirdInfo.add(hm);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ビュークリーン用
     * 
     * 背景設定を削除する
     * @param v ビュー
     */
    public static void cleanView(View v) {
        v.setBackgroundDrawable(null);
    }
    
    /**
     * ImageViewクリーン用
     * 
     * 画像設定を削除する
     * @param v ImageView
     */
    public static void cleanImageView(ImageView v) {
        v.setImageDrawable(null);
        // The image is cleared before the background.
        cleanView(v);
    }

    /**
     * WebViewクリーン用
     * 
     * 読み込みを止めて破棄する
     * @param v WebView
     */
    public static void cleanWebView(WebView v) {
        // Loading stops and both clients are detached before destroy(); the background is cleared
        // last. clearCache(true) also removes disk cache files, and the WebView cache is shared by
        // the whole application.
        v.stopLoading();
        v.setWebChromeClient(null);
        v.setWebViewClient(null);
        v.clearCache(true);
        v.destroy();
        cleanView(v);
    }

    /**
     * 指定したビューグループにある要素背景削除
     * 
     * 画像設定を削除する
     * @param v ビューグループ
     */
    public static void cleanViewGroup(ViewGroup v) {
    	// Only direct children are handled: a child ViewGroup loses just its own background, not
    	// its descendants' images. Children stay attached to the group.
    	int length = v.getChildCount();
    	for(int i=0;i<length;i++) {
    		View _v = v.getChildAt(i);
    		if(_v instanceof ImageView) {
    			cleanImageView((ImageView)_v);
    		} else if(_v instanceof WebView) {
                cleanWebView((WebView)_v);
            } else {
    			cleanView(_v);
    		}
    	}
    	cleanView(v);
    }
	
    /**
     * 基準幅(SUPPORTSIZEX)でのサイズを画面幅に合わせて変換する
     * @param context コンテキスト
     * @param size 基準幅でのサイズ
     * @return 変換後のサイズ
     */
	public static int getImageSize(Context context, int size) {
		
		// Display width is in pixels and follows the current orientation.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		
		// Example: on a display 1080 wide the scale is 1080 / 640 = 1.6875, so size 100 becomes
		// 168.75, truncated to 168.
		float scale = (float)disp.getWidth() / SUPPORTSIZEX ;
		
		return (int)(size*scale);
		
	}
	
    /**
     * スケールの比率
     * @param context コンテキスト
     * @return スケール
     */
	public static float getScaleSize(Context context) {
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// Same ratio as getImageSize but untruncated; a 720-wide display gives 1.125.
		return (float)disp.getWidth() / SUPPORTSIZEX ;
		
	}
	
    /***
     * ディスプレイの幅を取得する
    * @param c コンテクスト
    * @return ディスプレイの幅
    */
    public static int getDisplayWidth(Context c) {
        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        return disp.getWidth();
    }
    
	
    /***
     * ディスプレイの高さを取得する
    * @param c コンテクスト
    * @return ディスプレイの高さ
    */
    public static int getDisplayHeight(Context c) {
        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        return disp.getHeight();
    }
    
	
    /***
     * 指定したＩＤの画像サイズを変更する
     * @param act アクティビティ
     * @param rid イメージビューID
     * @param width 幅
     * @param height 高さ
     */
	public static void setImageSize(Activity act, int rid, int width,int height) {
		// findViewById returns null when the ID is not in the current content view, and the
		// overload then throws NullPointerException on getLayoutParams.
		View v = act.findViewById(rid);
		setImageSize(act, v, width, height);
	}
	
    /**
     * ビューのサイズを変更する（-1の値は変更しない）
     * @param act アクティビティ
     * @param v ビュー
     * @param width 幅
     * @param height 高さ
     */
	public static void setImageSize(Activity act, View v, int width,int height) {
		
		// Layout params are null for a view not yet given any, so the view must already sit in a
		// layout.
		ViewGroup.LayoutParams params = v.getLayoutParams();
		
		// -1 means "leave unchanged", which is also the value of MATCH_PARENT, so MATCH_PARENT
		// cannot be set through this method. Example: width 320 and height -1 on a 1080-wide
		// display set width 540 and keep the height.
		if(width != -1) {
			params.width = getImageSize(act, width);
		}
		if(height != -1) {
			params.height = getImageSize(act, height);
		}
		
		// Reassigning the params makes the view request a new layout pass.
		v.setLayoutParams(params);
	}
    /**
     * 左上から
     * 画像の位置を変更する
     * @param act アクティビティ
     * @param rid ビューID
     * @param x x座標
     * @param y y座標
     */
	public static void setPosition(Activity act, int rid, int x,int y) {
		View v = act.findViewById(rid); 
		setPosition(act, v, x, y);
	}
    /**
     * 左上から
     * 画像の位置を変更する
     * @param act アクティビティ
     * @param v ビュー
     * @param x x座標
     * @param y y座標
     */
	public static void setPosition(Activity act, View v, int x,int y) {
		
		// The cast needs the view's parent to be a RelativeLayout, otherwise it throws
		// ClassCastException. The y value also scales by width: with a 1080x1920 display, y 100
		// becomes 168, not 200.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		
		params.leftMargin = getImageSize(act, x);
		params.topMargin = getImageSize(act, y);
		
		v.setLayoutParams(params);
	}

    /**
     * 左下から
     * 画像の位置を変更する
     * @param act アクティビティ
     * @param v ビュー
     * @param x x座標
     * @param y y座標
     */
	public static void setPositionB(Activity act, View v, int x,int y) {
		
		// A bottom margin only moves the view when its layout rules align it to the parent's
		// bottom; no rule is set here.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		
		params.leftMargin = getImageSize(act, x);
		params.bottomMargin = getImageSize(act, y);
		
		v.setLayoutParams(params);
	}
	
    /**
     * 右上から
     * 画像の位置を変更する
     * @param act アクティビティ
     * @param v ビュー
     * @param x x座標
     * @param y y座標
     */
	public static void setPositionR(Activity act, View v, int x,int y) {
		
		// As with setPositionB, the right margin only takes effect when the view is aligned to the
		// right; no rule is set here.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		
		params.rightMargin = getImageSize(act, x);
		params.topMargin = getImageSize(act, y);
		
		v.setLayoutParams(params);
	}
	
    /**
     * ピクセルからDPに変更
     * @param c コンテクスト
     * @param px ピクセル
     * @return dp
     */
	public static int pixelToDp(Context c, int px) {
		float d = c.getResources().getDisplayMetrics().density;
		// Truncates: px 100 at density 3 gives 33.
		return (int)(px/d);
	}
	
    /**
     * DPからピクセルに変更
     * @param c コンテクスト
     * @param dp dp
     * @return ピクセル
     */
	public static int dpToPixel(Context c, int dp) {
		float d = c.getResources().getDisplayMetrics().density;
		// Only the result is truncated. For example, dp 10 at density 2.625 gives 26.
		return (int)(dp * d);
	}

    /**
     * IDを文字列から取得
     * @param ctx コンテクスト
     * @param name 名前
     * @param type ID種別（drawableとか）
     * @return ID
     */
	public static int getId(Context ctx, String name, String type) {
	    Resources res = ctx.getResources();
	    // getIdentifier returns 0 when no resource has that name and type.
	    return res.getIdentifier(name, type, ctx.getPackageName());
	}

    /**
     * IDを文字列から取得(drawable)
     * @param ctx コンテクスト
     * @param name 名前
     * @return 画像ID
     */
	public static int getDrawableId(Context ctx, String name) {
		return getId(ctx, name, "drawable");
	}
	
    /**
     * IDを文字列から取得(raw)
     * @param ctx コンテクスト
     * @param name 名前
     * @return リソースID
     */
	public static int getRawId(Context ctx, String name) {
		return getId(ctx, name, "raw");
	}

    /**
     * 広告取得用
     * @param activity アクティビティ
     * @param stringId 未使用
     * @param width 未使用
     */
    public static void setupWebView(Activity activity, int stringId, int width) {
        // The view with ID webview must be a LinearLayout.
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.webview);

        // Each call creates and appends another ad view, so calling twice adds two.
        AdstirMraidView view = new AdstirMraidView(activity,"YOUR_MEDIA_ID",1,AdstirMraidView.AdSize.Size320x50,30L);
        layout.addView(view);
    }

}
