/*
 * Holds a bitmap with a drawing position, a Matrix and a counter. initDefault records the current
 * position as the default and setDefault restores it.
 */
package tw.talrolor.NekonekoWars.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import tw.fenvilix.lib.Util;

/**
 * ビットマップのラッパクラス
 */
public class BitmapWrap {
	public Bitmap _bm = null;
	public float _x = 0;
	public float _y = 0;
	public Matrix _mx = new Matrix();
	public int _cnt = 0;

	private float	mScale = 0;
	private float	mDefX = 0;
	private float	mDefY = 0;
	
	/**
	 * Decodes the resource and scales it by Util.getScaleSize times percent, truncated: 200 px
	 * wide with scale 1.5 and percent 0.5 gives 150 px.
	 */
	public BitmapWrap(Context c, int id, float percent) {
		mScale = Util.getScaleSize(c);
		_bm = BitmapFactory.decodeResource(c.getResources(), id);
		_bm = Bitmap.createScaledBitmap(_bm, (int)(_bm.getWidth() * mScale * percent), (int)(_bm.getHeight() * mScale * percent), true);
	}
	
	/**
	 * Wraps the given bitmap unscaled; mScale stays 0.
	 */
	public BitmapWrap(Context c, Bitmap bm) {
		_bm = bm;
	}
	
	public int getWidth() {
		return _bm.getWidth();
	}

	public int getHeight() {
		return _bm.getHeight();
	}
	
	public void initDefault() {
		mDefX = _x;
		mDefY = _y;
	}
	
	public void setDefault() {
		_x = mDefX;
		_y = mDefY;
	}
	
}
