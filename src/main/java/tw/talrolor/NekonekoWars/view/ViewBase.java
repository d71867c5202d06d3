/*
 * Holds the image views and decoded bitmaps that a subclass's setup registers. destroy calls
 * cleanViews, which detaches each view's image and click listener, recycles the bitmaps, then
 * empties both collections, so a second call does nothing.
 */
package tw.talrolor.NekonekoWars.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewBase
{
	protected	List<ImageView>	mImageViewList = new ArrayList<ImageView>();
	protected	SparseArray<Bitmap>		mBitmapList = new SparseArray<Bitmap>();
	
	public abstract void setup(Activity act);
	
	public void destroy()
	{
		cleanViews();
	}
	
	protected void cleanViews()
	{
		int size = mImageViewList.size();
		for(int i=0; i<size; i++)
		{
			ImageView v = mImageViewList.get(i);
			v.setImageDrawable(null);
			v.setOnClickListener(null);
		}
		
		mImageViewList.clear();

		//Bitmapリサイクル処理
		size = mBitmapList.size();
		for(int i=0; i<size; i++)
		{
			int key = mBitmapList.keyAt(i);
			Bitmap b = mBitmapList.get(key);
			// Skips bitmaps that are already recycled, so none is recycled twice.
			if(!b.isRecycled())
			{
				b.recycle();
			}
		}
		mBitmapList.clear();
	}
}
