/*
 * Draws a ProgressBar turned 180 degrees about its center, so it fills from the opposite end and
 * appears upside down; the canvas is saved and restored around the drawing.
 */
package tw.talrolor.NekonekoWars.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class inverseSeekBar extends ProgressBar {
	public inverseSeekBar(Context context, AttributeSet attr){
		super(context, attr);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
	
	   	float py = getHeight() / 2f;
	   	float px = getWidth() / 2f;
	   	canvas.rotate(180f, px, py);
		super.onDraw(canvas);
		canvas.restore();
	}
}
