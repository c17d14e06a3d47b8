/*
 * Adds a 6-pixel green bar, vertically centred, from the secondary-progress position toward the
 * thumb, drawn only once setSecondaryProgress has run and while progress is ahead of it.
 * setProgress derives an end offset, check, that onDraw adds to the bar's right edge; both rely on
 * paint, thumbWidth and max, which only the (Context, AttributeSet) constructor sets.
 */
package com.obderix.hitv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.util.Common;

public class MySeekBar extends SeekBar {
	private Paint paint;
	public boolean haveSecPro = false;
	private int thumbWidth;
	private int max;

	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.GREEN);
		thumbWidth = getResources().getDrawable(R.drawable.thumb)
				.getIntrinsicWidth();
		max = getMax();

	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.haveSecPro) {
			int helfHeight = getHeight() / 2;
			// Pixel x of the current progress, e.g. progress 50 of max 100 on a 400-pixel view
			// gives 200; the bar stops one thumb width before this, plus check.
			float seekbarCurr = (float)getProgress() / (float)max * getWidth();
			if (getProgress() > secondaryProgress) {				
				float ratio = (float) secondaryProgress / (float)max;
				float startX = getWidth() * ratio;
				float endBase = seekbarCurr - thumbWidth;
				canvas.drawRect(startX, helfHeight - 3, endBase + check,
						helfHeight + 3, paint);
			}
		}

	}

	private int secondaryProgress = 0;
	private float check;
	private float step = -1;

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		if (step == -1)
			step = (float)thumbWidth / ((float)Common.getDuration() * 1.0f / 1000.0f);
		check = step * (((float) progress / (float)max) * (float)Common.getDuration() / 1000.0f);
	}

	@Override
	public synchronized void setSecondaryProgress(int secondaryProgress) {
		super.setSecondaryProgress(secondaryProgress);
		this.haveSecPro = true;
		this.secondaryProgress = secondaryProgress;
	}

}
