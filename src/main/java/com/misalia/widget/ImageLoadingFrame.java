/*
 * Shows a centred progress spinner while an image loads, acting as a Universal Image Loader
 * listener. init stacks a ProgressBar and then an ImageView, and the image is added second so it
 * draws on top. Completion sets the bitmap and hides the spinner, while failure and cancellation
 * only hide the spinner without setting an image. The start callback does nothing, so the spinner
 * is visible from construction.
 */
package com.misalia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadingFrame extends FrameLayout implements ImageLoadingListener {

	private ImageView mImage;
	private ProgressBar mProgress;
	
	public ImageLoadingFrame(Context context) {
		super(context);
		init(context);
	}

	public ImageLoadingFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageLoadingFrame(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		// Both children share this one wrap-content, centre-gravity params object.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		mProgress = new ProgressBar(context);
		addView(mProgress, lp);
		
		mImage = new ImageView(context);
		addView(mImage, lp);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		mProgress.setVisibility(GONE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		mImage.setImageBitmap(loadedImage);
		mProgress.setVisibility(GONE);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		mProgress.setVisibility(GONE);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) { }
	

}
