/*
 * Hands out the app's private SharedPreferences, named after the package, and an editor on them,
 * so callers share one store.
 */
package tw.fenvilix.lib.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences の取得元
 */
public class PrefBase {

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getSettings(context).edit();
    }
}
