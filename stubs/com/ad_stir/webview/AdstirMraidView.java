/*
 * Stand-in for the ad SDK's banner view, which is not available here: a plain grey box of the
 * banner's size. It loads nothing and opens no connection.
 */
package com.ad_stir.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdstirMraidView extends View {

    public enum AdSize {
        Size320x50(320, 50);

        private final int mWidth;
        private final int mHeight;

        AdSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }

    public AdstirMraidView(Context context, String mediaId, int spot, AdSize size, long interval) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.mWidth * density));
        setMinimumHeight((int) (size.mHeight * density));
        setBackgroundColor(Color.LTGRAY);
    }
}
