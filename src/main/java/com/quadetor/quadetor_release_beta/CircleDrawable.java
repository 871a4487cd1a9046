package com.quadetor.quadetor_release_beta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a translucent circle centered in its bounds, with radius mRadius times the bounds width,
 * and centered text.
 */
public class CircleDrawable extends Drawable {
	private float mRadius;
	private Paint mPaint;
	private Paint tPaint;
	private String mText;
	private int paint_code;

	public CircleDrawable(float radius, int paint, String text){
		mRadius=radius;
		mText=text;
		// limit bounds of animation to prevent assertion errors
		if (mRadius<.11) {mRadius=(float) .11;}
		if (mRadius>.50) {mRadius=(float).50;}
		mPaint = new Paint();
		tPaint = new Paint(); // for text
		mPaint.setStrokeWidth(3);
		tPaint.setColor(0xFFFFFF); // white; alpha is set in draw()
		tPaint.setTextSize(60);
		tPaint.setAntiAlias(true);
		tPaint.setStyle(Paint.Style.FILL);
		tPaint.setFakeBoldText(true);
		tPaint.setShadowLayer(6f, 0, 0, Color.BLACK);
		tPaint.setTextAlign(Paint.Align.CENTER);
		paint_code=paint;
	}

	@Override
	public void draw(Canvas canvas) {
		int level=getLevel();
		Rect bounds = getBounds();
		float x = bounds.width();
		float y = bounds.height();
		mPaint.setColor(Color.TRANSPARENT);

		switch (paint_code){
		case 0:
			mPaint.setColor(Color.TRANSPARENT);
			break;
		case 1:
			mPaint.setColor(0x009900);
			break;
		case 2: 
			mPaint.setColor(0x990000);
			break;
		default: 
			break;
		}
		// The colour constants carry no alpha byte, so this alpha is what makes fill and text
		// visible; the transparent circle of code 0 stays invisible.
		if (mPaint.getColor() != Color.TRANSPARENT) mPaint.setAlpha(200);
		tPaint.setAlpha(200);
		canvas.drawCircle(x/2, y/2, mRadius*x, mPaint);
		// The y/1.9 baseline sits just below center, e.g. 100 for a height of 190.
		canvas.drawText(mText, x / 2,  (float)(y/1.9), tPaint); //enter text

	}

	/**
	 * Alpha is fixed at 200 in draw(), so values set from outside have no effect.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}  
}
