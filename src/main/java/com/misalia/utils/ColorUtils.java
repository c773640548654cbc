/*
 * Static color helpers for views and drawables: hex strings from colors, a brightness test, and
 * recoloring the fill, stroke or tint of drawables that are either passed in or looked up by
 * resource id. Favorite icons get a tint list built once from the fair configuration's highlight
 * color; it is cached in a static field shared by every later call.
 */
package com.misalia.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.misalia.messe.MesseLeipzigApp;

public class ColorUtils
{
	private static ColorStateList mFavoriteStateList;

	public static String getRGBString(final int rgb)
	{
		// Masking off the alpha byte and zero-padding to six hex digits turns 0xFF336699 into
		// "#336699" and 0x0000FF into "#0000ff".
		return String.format("#%06x", rgb & 0x00FFFFFF);
	}

    public static boolean isBrightColor(int color)
    {

        if (color == Color.TRANSPARENT)
            return true;

        boolean rtnValue = true;

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // Perceived brightness weights the squared channels, and the weights sum to 1.0, so the
        // result stays in 0..255. White gives 255, while pure red 255,0,0 gives about 125 and so
        // counts as dark against the threshold of 200.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        // color is dark
        if (brightness < 200)
            rtnValue = false;

        return rtnValue;
    }

	public static void setShapeColor(Context context,int drawableId, int drawableLayer, int color)
	{
		if(null != context)
		    setShapeColor(context.getResources().getDrawable(drawableId), drawableLayer, color);
	}

    public static void setShapeColor(Drawable drawable, int drawableLayer, int color)
    {
        // Anything other than a layer list, a missing layer id, or a layer of another drawable
        // type is left untouched without error.
        if(drawable instanceof LayerDrawable)
        {
            Drawable inner = ((LayerDrawable)drawable).findDrawableByLayerId(drawableLayer);
            if(inner instanceof  ShapeDrawable)
                ((ShapeDrawable)inner).getPaint().setColor(color);
            else if(inner instanceof  GradientDrawable)
                ((GradientDrawable)inner).setColor(color);
        }
    }

	public static void setShapeStroke(Context context,int drawableId, int drawableLayer, int width, int color)
	{
		if(null == context)
			return;

		// The resource must be a layer list; any other drawable type makes this cast throw
		// ClassCastException.
		LayerDrawable drawable = (LayerDrawable)context.getResources().getDrawable(drawableId);
	    if(drawable != null)
	    {
		    Drawable inner = drawable.findDrawableByLayerId(drawableLayer);
		    if (inner instanceof ShapeDrawable)
		    {
			    ((ShapeDrawable)inner).getPaint().setStrokeWidth(width);
			    ((ShapeDrawable)inner).getPaint().setColor(color);
		    }
		    else if(inner instanceof  GradientDrawable)
			{
				((GradientDrawable)inner).setStroke(width, color);
			}
		}
	}

	public static void setTintColor(Context context,int drawableId, int color)
	{
		if(null != context)
			setTintColor(context.getResources().getDrawable(drawableId), color);
	}

	public static void setTintColor(Drawable drawable, int color)
	{
		if(null != drawable)
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	public static void setFavoriteIconStateList(ImageView imageView)
	{
		// Image tint lists need API 21. On older devices, or before the app and its fair
		// configuration exist, the call does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != imageView &&
			null != MesseLeipzigApp.getInstance()&& null != MesseLeipzigApp.getInstance().getFairConfiguration())
		{
			// The highlight color is read only on the first call that gets past the checks above;
			// later configuration changes do not reach the cached list.
			if(null == mFavoriteStateList)
			{
				int primaryColor = MesseLeipzigApp.getInstance().getFairConfiguration().getHighlightColor();

				// ColorStateList picks the first matching state set, so selected or pressed icons
				// get the highlight color and everything else falls to the grey of the
				// not-selected entry.
				mFavoriteStateList = new ColorStateList
				(
					new int[][]
					{
						new int[]{android.R.attr.state_selected},
						new int[]{android.R.attr.state_pressed},
						new int[]{-android.R.attr.state_selected}
					},
					new int[]
					{
						primaryColor,
						primaryColor,
						Color.parseColor("#dadada")
					}
				);
			}

			imageView.setImageTintList(mFavoriteStateList);
		}
	}
}
