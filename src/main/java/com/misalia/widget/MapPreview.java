package com.misalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.leipzigermesse.therapie.R;

/**
 * Shows one slice of a strip drawable that holds MAP_COUNT previews side by side. The hall number
 * selects which slice is shown.
 */
public class MapPreview extends View {
	
	private final int MAP_COUNT = 7;
	private int mHallNumber;
	private Drawable mPreviewDrawable;
	private float mWidth;
	private int mHeight;
	private final Rect mBounds = new Rect();

	public MapPreview(Context context) {
		super(context);
		init(context);
	}

	public MapPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapPreview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public int getHallNumber() {
		return mHallNumber;
	}

	public void setHallNumber(int hallNumber) {
		mHallNumber = hallNumber;
		invalidate();
	}
	
	private void init(Context context) {
		mPreviewDrawable = context.getResources().getDrawable(R.drawable.bg_map_preview);
		mHeight = mPreviewDrawable.getIntrinsicHeight();
		// The width is divided as an int. For example, an intrinsic width of
		// 700 gives 700 / 7 = 100, so mWidth is 100.
		mWidth = mPreviewDrawable.getIntrinsicWidth() / MAP_COUNT;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = mPreviewDrawable.getIntrinsicWidth();
		int left = (int) (mWidth * mHallNumber);
		// The whole strip is shifted left by left, which puts the chosen slice at the view's
		// origin. For example, hall 3 with mWidth 100 gives left = 300.
		mBounds.set(-left, 0, width - left, mHeight);
		mPreviewDrawable.setBounds(mBounds);
		mPreviewDrawable.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// OR-ing EXACTLY with a size builds a measure spec. The view therefore always measures to
		// one slice, whatever its parent asks.
		super.onMeasure(MeasureSpec.EXACTLY | (int) mWidth, MeasureSpec.EXACTLY | mHeight);
	}

}
