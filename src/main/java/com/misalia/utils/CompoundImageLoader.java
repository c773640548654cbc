/*
 * Loads four images asynchronously and places them around a TextView as its left, top, right and
 * bottom compound drawables in a single call. Each displayImage call creates its own Loader. The
 * Loader counts finished requests and applies the drawables only once all four have reported back.
 */
package com.misalia.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.misalia.messe.MesseLeipzigApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CompoundImageLoader
{
	public static void displayImage(TextView textView, String left, String top, String right, String bottom)
	{
		final Loader loader = new Loader(textView,new String[]{left,top,right,bottom});
		loader.load();
	}

	private static class Loader implements ImageLoadingListener
	{
		private final TextView mTextView;
		private final Drawable[] mDrawables;
		private final String[] mUris;
		/**
		 * Incremented once per request that completes, fails or is cancelled; start callbacks do
		 * not count.
		 */
		private int mCountLoaded;

		public Loader(TextView textView, String[] urls)
		{
			mTextView = textView;
			mUris = urls;
			mDrawables = new Drawable[4];
		}

		public void load()
		{
			for(String url:mUris)
			{
				ImageLoader.getInstance().loadImage(url, this);
			}
		}

		private void onCompleted()
		{
			mCountLoaded++;
			// The drawables are applied only when the count is exactly four, so each of the four
			// requests must deliver one terminal callback.
			if(mCountLoaded == 4)
			{
				mTextView.setCompoundDrawablesWithIntrinsicBounds(mDrawables[0],mDrawables[1],mDrawables[2],mDrawables[3]);
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view)
		{

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{
			onCompleted();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			if(null != loadedImage && null != imageUri)
			{
				// Slots are matched by URI, so a URL used for several sides fills every one of
				// them. A slot whose image fails stays null, and that side shows nothing.
				for (int i =0; i < 4; ++i)
				{
					if(imageUri.equals(mUris[i]))
					{
						mDrawables[i] = new BitmapDrawable(MesseLeipzigApp.getInstance().getResources(),loadedImage);
					}
				}
			}

			onCompleted();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{
			onCompleted();
		}
	}
}
