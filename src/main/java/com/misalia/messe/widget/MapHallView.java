/*
 * Draws one trade-fair hall floor plan and turns taps on it into stand selections or hall
 * switches. setHallData stores the map geometry, drops the offscreen buffer, starts an
 * asynchronous ground-image load and collects the favourite registrations for that hall. onMeasure
 * derives min, max and current scale from the available width and a memory cap, and sizes the view
 * to frame times scale. onSizeChanged allocates an RGB_565 buffer that updateCanvas paints into;
 * onDraw copies that buffer, or paints directly when there is none. Selection state
 * (mSelectedStand, mHighlightedStands) is shared by setExhibitor, the tap handler and
 * updateCanvas, and is reported through HallListener.
 */
package com.misalia.messe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.Hall;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.map.MapExhibitorData;
import com.misalia.messe.model.map.MapHallData;
import com.misalia.messe.model.map.MapHallNeighbourData;
import com.misalia.messe.model.map.MapInfrastructurPolygonData;
import com.misalia.messe.model.map.MapPolygonData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.model.map.MapTextData;
import com.misalia.utils.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MapHallView extends View implements ScaleGestureDetector.OnScaleGestureListener
{
	private static final boolean SHOW_ANCHOR_POINT = false;
	
	/**
	 * No alpha channel; used both for the offscreen buffer and for the byte estimates that cap the
	 * scale factors in onMeasure.
	 */
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;	
	
	/**
	 * Byte cap for the bitmap size at min and max zoom; for example, if getDeviceMemory() returns
	 * 64, the cap is 2,560,000 bytes.
	 */
	private static final long MAX_IMAGE_SIZE_BYTE = (long)Math.round( MesseLeipzigApp.getDeviceMemory() * 40000.0f );

	private OnViewLoadedListener mOnViewLoadedListener;
	
	private HallListener mHallListener;

	private ZoomListener mZoomListener;
	
	/**
	 * Geometry of the hall currently shown; null until setHallData accepts data. Measure, draw and
	 * tap handling all read it.
	 */
	private MapHallData mMapHallData;
	
	/**
	 * Stand drawn with the selected colours; set by setExhibitor or a tap, cleared by a tap
	 * elsewhere or setExhibitor(null).
	 */
	private MapStandData mSelectedStand;
	
	/**
	 * All stands of the selected exhibitor; they get the same selected colours as mSelectedStand.
	 */
	private List<MapStandData> mHighlightedStands; 
	
	/** ground bitmap may be null until loaded */
	private Bitmap groundBitmap;
	
	/**
	 * Hall id the current ground bitmap was loaded for, so loadGroundBitmap can skip reloading the
	 * same hall.
	 */
	private String groundHallId;
	
	/**
	 * Single reusable rect handed out by getLogoArea; its contents are overwritten on every call.
	 */
	private RectF mLogoArea;

	/**
	 * Origin of the hall frame in map coordinates; subtracted when drawing and added back when
	 * mapping tap positions.
	 */
	private int mMapHallLeft;
	private int mMapHallTop;
	/**
	 * Keys are registration ids of favourite exhibitors in this hall; only key membership is
	 * checked when drawing.
	 */
	private HashMap<String, Long> favoriteIdentifiers;
	
	private final RectF mMeasureFrame = new RectF();

	/**
	 * Stays 0 until the first layout with hall data, so OnViewLoadedListener fires once per view
	 * instance.
	 */
	private int mWidth;

	/**
	 * View-sized offscreen image; when null, onDraw paints the plan straight onto the view canvas.
	 */
	private Bitmap mBuffer;

	/**
	 * Cleared after an OutOfMemoryError in onSizeChanged and never set again, so later sizes draw
	 * directly.
	 */
	private boolean mUseBitmap = true;
	
	private final int colorHallText;
	
	private final int colorWallsStroke;
	
	private final int colorBoothStroke;

	private final int colorBoothFill;
	
	private final int colorBoothText;

	private final int colorDummyBoothFill;
	
	private final int colorFavoritBoothFill;
	
	private final int colorFavoritBoothText;
	
	private final int colorFavoritBoothStroke;
	
	private final int colorSelectedBoothStroke;
	
	private final int colorSelectedBoothText;
	
	/**
	 * Stays 0 (fully transparent) unless a fair configuration supplies a highlight colour.
	 */
	private int colorSelectedBoothFill = 0;
	
	/**
	 * Set together with mMapHallData in setHallData; read only by hasHallData.
	 */
	private MapHallData mapData;
	
	private boolean mIsZoomedIn;
	
	/**
	 * A negative value tells onMeasure to recompute min, max and current scale from the frame and
	 * width.
	 */
	private float mScaleFactor;
	
	private float mMinScaleFactor;
	
	private float mMaxScaleFactor;
	
	private final GestureDetector mGestureDetector;
	
	private final ArrayList<Drawable> mSymbols;
	
	private final Paint mStrokePaint;
	
	private final Paint mFillPaint;
	
	private final int mTextSize;
	
	private final Paint mTextPaint;
	
	public MapHallView(Context context)
	{
		this( context, null );
	}
 
	public MapHallView(Context context, AttributeSet atrs)
	{
		super(context, atrs);
				
		Resources res = getResources();
		colorHallText = res.getColor(R.color.customFloorplanHallTextColor);
		colorWallsStroke = res.getColor(R.color.customFloorplanWallsStrokeColor);
		colorBoothStroke = res.getColor(R.color.customFloorplanBoothStrokeColor);
		colorBoothFill = res.getColor(R.color.customFloorplanBoothFillColor);
		colorBoothText =  res.getColor(R.color.customFloorplanBoothTextColor);
		colorDummyBoothFill = res.getColor(R.color.customFloorplanDummyBoothFillColor);
		colorFavoritBoothFill = res.getColor(R.color.customFloorplanFavoritBoothFillColor);
		colorFavoritBoothText = res.getColor(R.color.customFloorplanFavoritBoothTextColor);
		colorFavoritBoothStroke = res.getColor(R.color.customFloorplanFavoritBoothStrokeColor);
		colorSelectedBoothStroke = res.getColor(R.color.customSelectedBoothStrokeColor);
		colorSelectedBoothText = res.getColor(R.color.customSelectedBoothTextColor);
		
		final MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		final FairConfiguration fairConfig = app != null ? app.getFairConfiguration() : null;
		if (fairConfig != null)
		{
			colorSelectedBoothFill = fairConfig.getHighlightColor();
		}
		
		// Start at -1 so the first measure with hall data fits the frame to the view width.
		mScaleFactor = -1;
		mGestureDetector = new GestureDetector(context, new HallGestureDetector());
		mSymbols = new ArrayList<Drawable>();
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);

		mTextSize = 14;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(colorHallText);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTextSize(mTextSize);	
		
		ImageLoader.getInstance().clearMemoryCache();
	}	


	
	/**
	 * Jumps straight between the min and max scale; requestLayout makes onMeasure resize the view,
	 * and onSizeChanged then rebuilds the buffer. The ZoomListener is called without a null check,
	 * so one must be set before this is used.
	 */
	public void changeZoom()
	{
		// toggle zoom
		if (mIsZoomedIn)
		{
			mScaleFactor = mMinScaleFactor;
			mIsZoomedIn = false;
			requestLayout();
		}
		else
		{
			mScaleFactor = mMaxScaleFactor;
			mIsZoomedIn = true;
			requestLayout();
		}
		
		getZoomListener().onZoomChanged(mIsZoomedIn);
	}
	
	/**
	 * Needs hall data, since mMapHallData is dereferenced directly.
	 */
	public Point getHallCenterPos()
	{
		return getPolyCenterPos(mMapHallData.getGroundPolygon());
	}
	
	public HallListener getHallListener()
	{
		return mHallListener;
	}

	/**
	 * Converts a polygon's bounding-box centre into view pixels. Example: centre (300,200), origin
	 * (100,50) and scale 2 give (400,300). Returns null for a null polygon.
	 */
	public Point getPolyCenterPos(MapPolygonData mapPolyData)
	{
		Point point = null;
		if (mapPolyData != null)
		{
			point = new Point();
			Rect target = mapPolyData.getRegion().getBounds();
			point.x = target.centerX() - mMapHallLeft;
			point.y = target.centerY() - mMapHallTop; 
			point.x = (int) (point.x * mScaleFactor);
			point.y = (int) (point.y * mScaleFactor);
		}
		
		return point;
	}

	public float getScaleFactor()
	{
		return mScaleFactor;
	}

	public ZoomListener getZoomListener()
	{
		return mZoomListener;
	}

	public boolean hasHallData()
	{
		return mapData != null;
	}
	
	public boolean isZoomedId()
	{
		return mIsZoomedIn;
	}

	@Override
	public boolean onScale(final ScaleGestureDetector detector)
	{
		final float oldScaleFactor = mScaleFactor;
		// Multiplies by the gesture's factor and clamps to [min, max]. Example: scale 1.0 with a
		// factor of 3 and max 2 gives 2; when already at 2 the value is unchanged and false is
		// returned.
		float newScaleFactor = mScaleFactor * detector.getScaleFactor();
		newScaleFactor = Math.max(mMinScaleFactor, Math.min(newScaleFactor, mMaxScaleFactor));
		if (newScaleFactor != oldScaleFactor)
		{
			mScaleFactor = newScaleFactor;
			requestLayout();
			
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the tap detector sees touch events; its onDown returning true is what lets single
		// taps through.
		return mGestureDetector.onTouchEvent(event);
	}
	

	/**
	 * @param exhibitor may be null to clear selection
	 */
	public void setExhibitor(ExhibitorMainData exhibitor)
	{
		// A null exhibitor clears the selection and notifies the listener with nulls. Neither
		// branch repaints, so callers use updateView afterwards.
		if (exhibitor == null)
		{
			mSelectedStand = null;
			mHighlightedStands = null;
			if (mHallListener != null)
			{
				mHallListener.onStandChanged( null, null );
			}
			
			return;
		}
		
		if (mMapHallData != null)
		{
			// The stands are the exhibitor's stands in this hall. One of them becomes selected
			// only if its main description matches the app-wide standId.
			final List<MapStandData> stands = mMapHallData.getExhibitorStands( exhibitor );
			final String standID = MesseLeipzigApp.getInstance().standId;
			mSelectedStand = null;
			
			if (standID != null)
		 	{
				// Example: standId "A1/12" is compared as "A1 12", ignoring case.
				final String standIDFilter = standID.replace("/", " ");
				for (MapStandData standInfo : stands)
				{
					final String standName = standInfo != null ? standInfo.getMainDescription() : null;
					
					// There is no break, so when several stands match, the last one in the list
					// wins.
					if (standName != null && standName.equalsIgnoreCase(standIDFilter))
					{
						mSelectedStand = standInfo;
					}
				}
		 	}
			
			// Without a matching stand nothing is highlighted and the listener is not told, even
			// though the exhibitor has stands here.
			if (stands != null && stands.size() > 0 && mSelectedStand != null)
			{
				MapExhibitorData foundMainExhibitor = mSelectedStand.getMainExhibitor();
				mHighlightedStands = stands;
				
				if ( exhibitor != null )
				{
	    			String registrationId = foundMainExhibitor.getRegistrationId();
	    			// A fresh object carries the stand's registration id plus the chosen
	    			// exhibitor's name, leaving the stand's own exhibitor data untouched.
	    			foundMainExhibitor = new MapExhibitorData();
	    			foundMainExhibitor.setRegistrationId( registrationId );
	    			foundMainExhibitor.setExhibitorName( exhibitor.getName() );
				}
				
				if (mHallListener != null)
				{
					mHallListener.onStandChanged( mSelectedStand, foundMainExhibitor );
				}			
			}
		}
	}

	/**
	 * @param mapHallData ignored if null or without frame
	 * @param completeHallData may be null, then no ground image and favorites are loaded
	 */
	public void setHallData( MapHallData mapHallData, HallData completeHallData )
	{
		// Set the new HallData
		if (mapHallData != null && mapHallData.getFrame() != null)
		{
			mapData = mapHallData;
			
			// The old buffer is sized for the previous hall; onDraw paints directly until
			// onSizeChanged builds a new one.
			recycleBuffer();
			
			System.gc();
	
			mMapHallData = mapHallData;		
			// mScaleFactor is not reset here, so the new hall is measured with the current scale
			// unless setGroundBitmap finds an empty frame and resets it.
			mMapHallLeft = (int)mapHallData.getFrame().left;
			mMapHallTop  = (int)mapHallData.getFrame().top;
			
			mSymbols.clear();
			
			// With null complete data, the previous ground bitmap and favourites stay in place.
			if (completeHallData != null)
			{
				final String hallId = completeHallData.getIdentifier();
				loadGroundBitmap( hallId, completeHallData.getImageURL() );
				loadFavorites( hallId );	
			}
		}
	}

	public void setHallListener(HallListener hallListener)
	{
		mHallListener = hallListener;
	}

	public void setOnViewLoadedListener(OnViewLoadedListener onViewLoadedListener)
	{
		mOnViewLoadedListener = onViewLoadedListener;
	}

	public void setZoomListener(ZoomListener zoomListener)
	{
		mZoomListener = zoomListener;
	}
	

	private void drawMapText(Canvas canvas, MapTextData textInfo, int textSize)
	{
		final float y = textInfo.y;
		final float x = textInfo.x;
		
		// The text size is set on the shared paint for each call, because booth numbers and hall
		// labels use different sizes.
		mTextPaint.setTextSize(textSize);
		
		if (textInfo.rotate)
		{
			mTextPaint.setTextAlign(textInfo.align);
		
			canvas.save();
			if (textInfo.rotate)
			{
				// The text is turned upright around its anchor, then shifted down by 1.4 times the
				// base size unless it is bottom-aligned, and left by 0.3 times its size.
				canvas.rotate(-90, x, y);
			}
			
			float bias = textInfo.bottom ? 0 : (mTextSize * 1.4f);
			final float y2 = y  + bias;
			final float x2 = x  - textSize * 0.3f;
			canvas.drawText(textInfo.text, x2, y2, mTextPaint);
			
			canvas.restore();
		}
		else
		{
			mTextPaint.setTextAlign(Paint.Align.LEFT);
			// The baseline is lowered by 0.3 times the size, for example 4.2 px at size 14, so the
			// anchor sits near the glyphs' vertical middle.
			final float y2 = y  + textSize * 0.3f;
			canvas.drawText(textInfo.text, x, y2, mTextPaint);
		}
	}
	
	private boolean isFavorite(MapExhibitorData mainExhibitor)
	{ 
		boolean isFavorite = false;
		if (favoriteIdentifiers != null && mainExhibitor != null)
		{
			isFavorite = favoriteIdentifiers.containsKey(mainExhibitor.getRegistrationId());
		}

		return isFavorite;
	}

	private void loadFavorites( String hallID )
	{
		// Rebuilt from scratch for each hall. For each favourite exhibitor, only the registration
		// of the hall entry whose id equals hallID is kept; hallID must be non-null.
		this.favoriteIdentifiers = new HashMap<String, Long>();
		for (ExhibitorMainData exhibitor : FavoriteManager.getInstance().getExhibitors())
		{
			for (Hall hall : exhibitor.getHalls())
			{
				if ( hallID.equals(hall.id) )
				{
					this.favoriteIdentifiers.put(hall.getRegistration(), exhibitor.getIdentifier());
				}
			}
		}
	}	

	private void loadGroundBitmap( final String hallid, final String fallBackImageURL )
	{
		// Also requires a non-null hallid, since equals is called on it.
		if (groundBitmap != null && hallid.equals(groundHallId))
		{
			return; // already loaded
		}
		
		// The old image is recycled before the new load starts, so the plan is drawn without
		// ground until the load completes.
		recycleGroundImage();
		
		final MesseLeipzigApp app = MesseLeipzigApp.getInstance();
		final FairConfiguration fairConfig = app != null ? app.getFairConfiguration() : null;
		
		// Without a fair configuration no load is started, not even from the fallback URL.
		if (fairConfig != null)
		{	
			final String hallUrl = fairConfig.getHallBackgroundUrl( hallid );
			// A per-hall URL from the configuration takes precedence over the hall data's own
			// image URL.
			final String url = hallUrl != null ? hallUrl : fallBackImageURL;
			final MapHallData requestHallData = mMapHallData;
			ImageLoader.getInstance().loadImage( url, new ImageLoadingListener()
			{
				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
				}
			
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					// Stored under the hall id of this request, and only while that hall is still shown.
					if (requestHallData == mMapHallData)
					{
						setGroundBitmap( loadedImage, hallid );
					}
				}
			
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
				}
			
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					// Re-measures as soon as loading begins.
					MapHallView.this.requestLayout();
				}
			});
		}
		
	}

	private void setGroundBitmap( final Bitmap ground, final String hallid )
	{
		groundBitmap = ground;
		groundHallId = hallid;
		
		// A hall without a frame takes its size from the image, and scale -1 makes onMeasure refit
		// it to the width.
		if ( ground != null && mMapHallData != null && mMapHallData.getFrame().isEmpty() )
		{
			mMapHallData.getFrame().set(0, 0, ground.getWidth(), ground.getHeight() );
			mScaleFactor = -1;
		}
		requestLayout();
		// Repaints the buffer immediately; the buffer is rebuilt again if the relayout changes the
		// view size.
		updateImageBuffer();
	}	
	
	private void recycleBuffer()
	{
		// Safe to call repeatedly; the field is nulled so onDraw falls back to direct drawing.
		if (mBuffer != null)
		{
			if (!mBuffer.isRecycled())
			{
				mBuffer.recycle();
			}
			
			mBuffer = null;
		}
	}	
	
	private void recycleGroundImage()
	{
		if (groundBitmap != null)
		{
			if (!groundBitmap.isRecycled())
			{
				groundBitmap.recycle();
			}

			groundBitmap = null;
		}
	}
	
	/**
	 * @param canvas
	 * @return true if something was paint
	 */
	private boolean updateCanvas(Canvas canvas)
	{
		// Order matters: scale first, then translate by the frame origin, so map coordinates
		// (origin.x, origin.y) land at view pixel (0,0).
		canvas.scale( mScaleFactor, mScaleFactor );
		canvas.drawARGB( 0xFF, 0xFF, 0xFF, 0xFF );

		if (mMapHallData != null)
		{
			canvas.translate( -mMapHallLeft, -mMapHallTop );

			// The bitmap may be recycled elsewhere, and drawing a recycled bitmap throws, so it is
			// dropped here.
			if (groundBitmap != null && groundBitmap.isRecycled())
			{
				groundBitmap = null; // is not valid anymore
			}
			if ( groundBitmap != null )
			{
				RectF groundRect = mMapHallData.getFrame();
				if (groundRect.isEmpty())
				{
					groundRect.set( 0, 0, groundBitmap.getWidth(), groundBitmap.getHeight() );				
				}				
				
				final int recX = (int) mMapHallData.getGroundOffsetX();
				final int recY = (int) mMapHallData.getGroundOffsetY();
				// The image is stretched by a whole-number factor of at least 1. Example: frame
				// width 1900 plus offset 100 over a 1000-px-wide image gives 2, so it is drawn
				// 2000 by 2×height from the offset.
				final int groundScale = Math.max(1, Math.round( ( groundRect.width() + recX )/ groundBitmap.getWidth() ) );
				final int recXWidth = groundBitmap.getWidth() * groundScale;
				final int recYHeight = groundBitmap.getHeight() * groundScale;
				final Rect reccompl = new Rect( recX, recY, recXWidth + recX, recYHeight + recY );
				canvas.drawBitmap( groundBitmap, null, reccompl, mFillPaint);
			}

			mStrokePaint.setColor( colorWallsStroke );
			mFillPaint.setColor( colorDummyBoothFill );

			for ( MapInfrastructurPolygonData it : mMapHallData.getInfrastructurPolygons().values() )
			{
				// Each infrastructure polygon carries its own fill and stroke colours, overriding
				// the defaults set just above.
				mFillPaint.setColor( it.getFillColor() );
				mStrokePaint.setColor( it.getStrokeColor() );
				canvas.drawPath(it.getPolygon().getPath(), mFillPaint );
				canvas.drawPath(it.getPolygon().getPath(), mStrokePaint );
			}

			mStrokePaint.setStrokeWidth( 1 );

			for ( MapStandData it : mMapHallData.getStands().values() )
			{
				// Colour priority: dummy first, then selected or highlighted, then favourite, then
				// default. The text paint is set too, so booth numbers match their booth.
				if ( it.isDummy() )
				{
					mFillPaint.setColor( colorDummyBoothFill );
					mStrokePaint.setColor( colorBoothStroke );
					mTextPaint.setColor( colorBoothText );
				}
				// booth is selected?
				else if (mSelectedStand == it || (mHighlightedStands != null && mHighlightedStands.contains(it) ) )
				{
					mFillPaint.setColor( colorSelectedBoothFill );
					mStrokePaint.setColor( colorSelectedBoothStroke );
					mTextPaint.setColor( colorSelectedBoothText );
				}
				// is booth a favorite?
				else if (isFavorite( it.getMainExhibitor() ))
				{
					mFillPaint.setColor( colorFavoritBoothFill );
					mStrokePaint.setColor( colorFavoritBoothStroke );
					mTextPaint.setColor( colorFavoritBoothText );
				}
				// default booth color
				else
				{
					mFillPaint.setColor( colorBoothFill );
					mStrokePaint.setColor( colorBoothStroke );
					mTextPaint.setColor( colorBoothText );
				}

				for ( MapPolygonData polygonData : it.getPolygons() )
				{
					canvas.drawPath(polygonData.getPath(), mFillPaint );
					canvas.drawPath(polygonData.getPath(), mStrokePaint );
				}

				// Logos come after the fills, so they are not covered, and before the numbers, so
				// the numbers stay readable.
				renderLogo( canvas, it );

				for ( MapTextData textInfo : it.getNumbers() )
				{
					drawMapText(canvas, textInfo, mTextSize);
				}
			} // loop all stands - - - - - - - - -

			// Hall labels reset the text colour left by the last booth and are drawn 1.5 times
			// larger, which is 21 at size 14.
			mTextPaint.setColor( colorHallText );
			for ( MapTextData textInfo : mMapHallData.getHallInformations().values() )
			{
				drawMapText(canvas, textInfo, (int)(mTextSize *  1.5) );
			}

			// Symbols are drawn last, above everything else; the list is emptied whenever new hall
			// data arrives.
			for (Drawable it : mSymbols)
			{
				it.draw(canvas);
			}
			
			return true;
		}

		return false;
	}
	
	private void renderLogo(Canvas canvas, MapStandData standData)
	{
		// Each polygon of the stand with a placeholder rectangle gets its own copy of the logo.
		if ( standData != null && !standData.isDummy() && standData.getLogoImage() != null )
		{
			Bitmap logoBitmap = standData.getLogoImage();
			
			if ( logoBitmap != null && !logoBitmap.isRecycled() )
			{
				for ( MapPolygonData polygon : standData.getPolygons() )
				{
					float w = logoBitmap.getWidth();
					float h = logoBitmap.getHeight();
					if ( w > 0 && h > 0 )
					{
						RectF logoArea = getLogoArea(polygon);
						if ( logoArea != null )
						{
							float logoAreaWidth = Math.abs(logoArea.width());
							float logoAreaHeight = Math.abs(logoArea.height());
							float logoBitmapRatio = w / h;
							boolean logoIsLandscape = w / h >= 1;
							boolean logoAreaIsLandscape = logoAreaWidth / logoAreaHeight >= 1;
							// The logo is rotated when its orientation differs from the area's.
							// Example: a 200×100 logo (ratio 2) in a 40-wide, 80-tall area is
							// rotated; the swapped sizes are 80 by 40, scale = min(80/2, 40) = 40,
							// and inset(-20, 20) gives an 80×40 box whose -90° turn shows it as
							// 40×80.
							boolean shouldRotate = ( logoIsLandscape != logoAreaIsLandscape );
							if (shouldRotate)
							{
								logoAreaHeight = Math.abs(logoArea.width());
								logoAreaWidth = Math.abs(logoArea.height());						
							}
							
							float scaleFactor = Math.min(logoAreaWidth/logoBitmapRatio, logoAreaHeight);							
							final float dx = (logoArea.width() - (logoBitmapRatio * scaleFactor))/2;
							final float dy = (logoArea.height() - (scaleFactor))/2;
							// Insetting by half the leftover space keeps the logo centred in the
							// placeholder.
							logoArea.inset(dx, dy);
							
							if ( shouldRotate )
							{
								canvas.save();
								canvas.rotate(-90, logoArea.centerX(), logoArea.centerY() );
								
							}
							
							canvas.drawBitmap(logoBitmap, null, logoArea, mFillPaint);
								
							if ( shouldRotate )
							{
								canvas.restore();
							}
						} // end of logoArea != null
					} // end of width >0 && height >0
				} // end of loop polygones
			} // end of bitmap != null && !recycle
		} // end of check standData != null etc.
	}
	
	/**
	 * Returns the shared mLogoArea, so the result must be used before the next call; null when the
	 * polygon has no placeholder.
	 */
	private RectF getLogoArea(MapPolygonData poly)
	{
		RectF logoArea = null;
		if ( mLogoArea == null ) 
		{
			mLogoArea = new RectF();
		}
		
		final RectF frame = poly.getPlaceholder();
		
		if ( frame != null )
		{
			mLogoArea.set( frame );
			logoArea = mLogoArea;
		}
		
		return logoArea;
	}
	
	private void updateImageBuffer()
	{
		if (mBuffer != null)
		{
			// A fresh canvas starts untransformed, so the buffer needs no save or restore around
			// updateCanvas.
			Canvas canvas = new Canvas(mBuffer);
			updateCanvas(canvas);
		}
		
		// Invalidates even without a buffer, so direct drawing also picks up the change.
		invalidate();
	}
	 
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		recycleBuffer();
		// With groundBitmap nulled, a later setHallData for the same hall loads the image again.
		recycleGroundImage();
	} 
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		long m = System.currentTimeMillis();

		if ( mBuffer != null )
		{
			// The buffer already holds the scaled plan, so it is copied at (0,0) without any
			// transform.
			canvas.drawBitmap(mBuffer, 0, 0, null);
		}
		else // use canvas
		{
			// Wrapped in save and restore because updateCanvas scales and translates the view's
			// canvas.
			canvas.save();
			updateCanvas(canvas);
			canvas.restore();
		}

		m =System.currentTimeMillis() - m;
		Log.i("BitmapSize", "ellapsed Time: " + m );
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
					
		// Runs once: only while mWidth is 0, after a real layout change, and once hall data
		// exists.
		if ( mWidth == 0 && changed && mMapHallData != null )
		{
			final int w = getMeasuredWidth();
			if ( w > 0 )
			{
				mWidth = w;
				
				if ( mOnViewLoadedListener != null )
				{
					mOnViewLoadedListener.onViewLoaded(this);
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		
		// Falls back to 640×480 when the parent imposes no size; with hall data the result is
		// overridden by frame times scale anyway.
		int widthMeasure = specModeW != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(widthMeasureSpec) : 640;

		final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int heightMeasure = specModeH != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(heightMeasureSpec) : 480;
		
		final MapHallData mapData = mMapHallData;
		if ( mapData != null )
		{
			mMeasureFrame.set( mapData.getFrame() );
			
			if (mScaleFactor < 0)
			{
				mMinScaleFactor = 0.5f;

				RectF frame = mapData.getFrame();
				if (widthMeasure > 0 && frame.width() > 0)
				{
					// Min scale fits the frame width into the view. Example: width 1080 and frame
					// width 2160 give min 0.5, current 0.5 and max 2.0.
					mMinScaleFactor = (float)widthMeasure / mMeasureFrame.width();
					mScaleFactor = mMinScaleFactor;
				}

				mMaxScaleFactor = mMinScaleFactor * 4;
			}
			
			// check if floorplan is not to big
			final float minZoomSizeByte = ImageInfo.GetSizeBytes( Math.round(mMeasureFrame.width() * mMinScaleFactor), Math.round(mMeasureFrame.height() * mMinScaleFactor), BITMAP_CONFIG );
			if ( minZoomSizeByte > MAX_IMAGE_SIZE_BYTE )
			{
				// The scale is cut by the ratio of cap to estimated bytes as reported by
				// ImageInfo.GetSizeBytes; an estimate twice the cap halves the factor.
				final float downScale = MAX_IMAGE_SIZE_BYTE / minZoomSizeByte;
				mMinScaleFactor *= downScale;
				mScaleFactor = mMinScaleFactor;
			}
			
			// check if floorplan is not to big
			final float maxZoomSizeByte = ImageInfo.GetSizeBytes( Math.round(mMeasureFrame.width() * mMaxScaleFactor), Math.round(mMeasureFrame.height() * mMaxScaleFactor), BITMAP_CONFIG );
			if ( maxZoomSizeByte > MAX_IMAGE_SIZE_BYTE )
			{
				final float downScale = MAX_IMAGE_SIZE_BYTE / maxZoomSizeByte;
				mMaxScaleFactor *= downScale;
				// Max is never allowed below min, so changeZoom and pinch stay within a valid
				// range.
				mMaxScaleFactor = Math.max( mMinScaleFactor, mMaxScaleFactor );
			}
			
			// The view becomes as large as the scaled plan; a surrounding scroll container is what
			// lets it be panned.
			widthMeasure = Math.round( mMeasureFrame.width() * mScaleFactor );
			heightMeasure = Math.round( mMeasureFrame.height() * mScaleFactor );
		}
		
		setMeasuredDimension( widthMeasure, heightMeasure );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// render into an offscreen buffer; fall back to direct drawing when out of memory
		try
		{
			// The old buffer is freed first, so two full-size bitmaps are not held at once.
			recycleBuffer();
			System.gc();
			mBuffer = mUseBitmap ? Bitmap.createBitmap( w, h, BITMAP_CONFIG ) : null;

			updateImageBuffer();
		}
		catch (OutOfMemoryError e)
		{
			// After running out of memory, buffering is switched off for this view and the image
			// cache is emptied; onDraw then paints directly.
			mUseBitmap = false;
			e.printStackTrace();
			
			ImageLoader.getInstance().clearMemoryCache();
			
			recycleBuffer();
			System.gc();
		}
		catch (IllegalArgumentException oops)
		{
			oops.printStackTrace();
		}
	}
	
	public void updateView()
	{
		// Public way to repaint after selection or favourite changes, which do not repaint by
		// themselves.
		updateImageBuffer();
	}
	

// - - - Listener - - -

	/**
	 * Callback to notify host activity when view has layouted completely  
	 */
	public static interface OnViewLoadedListener
	{
		public void onViewLoaded( View view );
	}
	
	/**
	 * Callback to notify host activity if some booth is been clicked
	 *
	 */
	public static interface HallListener 
	{
		/**
		 * Both arguments are null when the selection is cleared; the exhibitor is null for shared
		 * or sub-exhibitor-only stands.
		 */
		public void onStandChanged(MapStandData mapStandData, MapExhibitorData foundMainExhibitor);
		/**
		 * Receives null when a tap hits nothing, after onStandChanged(null, null).
		 */
		public void onHallChange(HallData hallData);
	}

	/**
	 * Callback to notify host activity if zoom level changed
	 *
	 */
	public static interface ZoomListener
	{
		/**
		 * Called by changeZoom with true after jumping to max scale and false after jumping to
		 * min.
		 */
		public void onZoomChanged(boolean zoomedIn);
	}	
	
	private class HallGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		
	 	@Override
	 	public boolean onDown( MotionEvent event )
	 	{
	 		// Returning true claims the gesture; otherwise GestureDetector would not go on to
	 		// report the confirmed tap.
	 		return true;
	 	}

	 	@Override
	 	public boolean onSingleTapConfirmed( MotionEvent event )
	 	{
	 		if (mMapHallData == null) return super.onSingleTapConfirmed(event);
	 		
		 	// Inverse of getPolyCenterPos. Example: tap (400,300) at scale 2 with origin (100,50)
		 	// maps to (300,200).
		 	final int x = (int) (event.getX() / mScaleFactor + mMapHallLeft);
		 	final int y = (int) (event.getY() / mScaleFactor + mMapHallTop);
		 	
		 	// The selection is cleared before the hit test, so a tap on an empty stand leaves
		 	// nothing selected.
		 	mSelectedStand = null;
		 	mHighlightedStands = null;
		 	
		 	Collection<MapStandData> mapStandDatas = mMapHallData.getStands() != null ?  mMapHallData.getStands().values() : null;
		 	if (mMapHallData != null && mMapHallData.getStands() != null && mapStandDatas != null )
		 	{

		 		// The first stand whose polygon region contains the point is used, in the stands
		 		// map's iteration order.
		 		for (MapStandData mapStandData : mMapHallData.getStands().values() )
		 		{
		 			boolean found = false;
		 			 		
		 			for ( MapPolygonData poly : mapStandData.getPolygons() )
		 			{
		 				found = poly.getRegion().contains( x, y );
		 				
		 				if (found) break;
		 			}
		 			
		 			if ( found )
		 			{
		 				// Assumes the stand always has a main exhibitor object; only its
		 				// registration id may be empty.
		 				if (!TextUtils.isEmpty( mapStandData.getMainExhibitor().getRegistrationId() ))
		 				{
		 					mSelectedStand = mapStandData;
		 					mHighlightedStands = mMapHallData.getExhibitorStand(mapStandData.getMainExhibitor());
		 					if (mHallListener != null)
		 					{
		 						mHallListener.onStandChanged( mSelectedStand, mapStandData.getMainExhibitor() );
		 					}
		 				}
		 				else if(mapStandData.getMainExhibitors().size() > 0)
		 				{
		 					// stand shared by several main exhibitors
		 					mSelectedStand = mapStandData;
		 					// The highlighted stands are looked up from the stand's main
		 					// exhibitor, as in the single-exhibitor branch.
		 					mHighlightedStands = mMapHallData.getExhibitorStand(mapStandData.getMainExhibitor());
		 					if (mHallListener != null)
		 					{
		 						// no single exhibitor selected, passing a known null here
		 						mHallListener.onStandChanged( mSelectedStand, null );
		 					}
		 				}
		 				else if(mapStandData.getSubExhibitors().size() > 0)
		 				{
		 					// stand with sub exhibitors only
		 					mSelectedStand = mapStandData;
		 					if (mHallListener != null)
		 					{
		 						// selection of sub exhibitor not supported
		 						mHallListener.onStandChanged( mSelectedStand, null );
		 					}
		 				}
		 				
		 				// Reached for every hit stand, even one with no exhibitors at all, which
		 				// simply stays unselected.
		 				updateImageBuffer();
		 				return true;
		 			}
		 		} // - - - loop stands - - - - - -
		 	} // -- check stands hit - - - - - -
		 	
		 	{ // check outside ground
		 		// Only taps outside the ground polygon are tested against neighbour halls;
		 		// switching needs hall data for that neighbour id.
		 		final MapPolygonData groundData = mMapHallData.getGroundPolygon();
		 		
		 		if (mHallListener != null && groundData != null && !groundData.getRegion().contains( x, y ))
		 		{
		 			for (MapHallNeighbourData neighbour : mMapHallData.getNeighbours().values())
		 			{
		 				
		 				if (neighbour.getPolygon().getRegion().contains( x, y ))
		 				{
		 					HallData data = MesseLeipzigApp.getInstance().getActiveFairData().getCompleteHallData().get(neighbour.getHallID());
							if ( data != null )
							{
								mHallListener.onHallChange(data);
		 						return true;
							}
		 				}
		 			}
		 		}
		 	}
		 	

			// Nothing was hit: repaint with the cleared selection and report nulls for both stand
			// and hall.
			updateImageBuffer();
			if (mHallListener != null)
			{
				mHallListener.onStandChanged( null, null );
				mHallListener.onHallChange(null);
			}

			return super.onSingleTapConfirmed(event);
	 	}
	
	 	
	} // END Hall Gesture Detector
}
