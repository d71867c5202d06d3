/*
 * Draws the corn count stored in PrefDAO as outlined text at the view's lower left. The count is
 * read again on each draw, so invalidating the view shows the current value.
 */
package tw.talrolor.NekonekoWars.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tw.talrolor.NekonekoWars.db.PrefDAO;
import tw.fenvilix.lib.Util;

public class CornCountView 
extends View {
	
	/**
	 * mPaint1 strokes a black outline and mPaint2 fills white. Both use the same text size so the
	 * fill lines up inside the stroke.
	 */
	private Paint	mPaint1 = null;
	private Paint	mPaint2 = null;
	/**
	 * Inset of 6 units times the scale factor, used for both the left offset and the baseline.
	 */
	private int 	MARGIN = 0;	// 外周のマージン
	private Context	mContext = null;
	
	public CornCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint1 = new Paint();
		mPaint1.setAntiAlias(true);
		mPaint1.setColor(Color.BLACK);
		mPaint1.setStrokeWidth(6.0f * Util.getScaleSize(context));
		mPaint1.setTextSize(52.0f * Util.getScaleSize(context));
		mPaint1.setStyle(Paint.Style.STROKE);
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setColor(Color.WHITE);
		mPaint2.setTextSize(52.0f * Util.getScaleSize(context));
		mPaint2.setStyle(Paint.Style.FILL);
		MARGIN = (int)(6.0f * Util.getScaleSize(context));
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Drawing the stroke first and the fill at the same spot gives white text with a black
		// edge; the baseline sits MARGIN above the bottom.
		canvas.drawText(String.valueOf(PrefDAO.getCornCount(mContext)), MARGIN, getHeight() - MARGIN, mPaint1);
		canvas.drawText(String.valueOf(PrefDAO.getCornCount(mContext)), MARGIN, getHeight() - MARGIN, mPaint2);
	}

}
