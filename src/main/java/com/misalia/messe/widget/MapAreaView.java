/*
 * Hall map view that loads a map image through the universal image loader when attached, then
 * scales it and overlays a highlight image for the selected hall. On load it derives
 * bitmap-to-base scale factors from the hall data, builds one AreaPolygonData hit area per
 * positioned hall, and computes a zoom range from the parent's drawing rectangle. onMeasure sizes
 * the view to the bitmap times the current zoom and onDraw scales the canvas by the same factor.
 * Single taps are divided by that factor to hit-test the areas in bitmap coordinates. Selection
 * changes go to an OnHallChangedListener, zoom toggles to a ZoomListener, and the first non-empty
 * layout to an OnViewLoadedListener.
 */
package com.misalia.messe.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.map.AreaPolygonData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class MapAreaView extends View implements ImageLoadingListener, ScaleGestureDetector.OnScaleGestureListener {

	public interface OnHallChangedListener {

		void onHallChanged(HallData hall);

	}

	public interface OnViewLoadedListener {

		/**
		 * Fills the rectangle the map should cover; if it leaves it empty, the parent view's own
		 * drawing rect is used instead.
		 */
		void getDrawingRect(Rect outRect);

		void onViewLoaded(View view);

	}

	public interface ZoomListener {

		void onZoomChanged(boolean zoomOut);

	}
    private static final boolean SHOW_CLICKABLE_AREAS = false;

    /**
     * Fallback base size, used when no hall data gives a positive base size; the map scale is the
     * bitmap size divided by this.
     */
    private float mBaseWidth = 676;

    private float mBaseHeight = 437;

    private Bitmap mBitmap;
	private HallData mSelectedHallData;

	// scale
	private float mZoomScaleFactor;
	/**
	 * Zoom bounds, valid only after initScaling has run with a bitmap and a non-empty rectangle.
	 */
	private float mMinScaleFactor;
	private float mMaxScaleFactor = -1;

	/**
	 * Ratio of the loaded bitmap size to the base size, passed into each AreaPolygonData so that
	 * hall positions become bitmap coordinates.
	 */
	private float mMapScaleX;
	private float mMapScaleY;

	/**
	 * Zero until the first layout with a positive measured width; this makes onViewLoaded fire at
	 * most once.
	 */
	private int mWidth;

	private Rect parentRect;

	private final ArrayList<AreaPolygonData> mAreas = new ArrayList<AreaPolygonData>();

	private BitmapDrawable selectedDrawable;

	private OnHallChangedListener mOnHallChangedListener;

	private ZoomListener mZoomListener;

	private OnViewLoadedListener mOnViewLoadedListener;

    private final GestureDetector mGestureDetector;

    private final Paint mLine;

    private final Paint mPaint;

    public MapAreaView(Context context) {
        this(context, null);
    }

    public MapAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new MapGestureDetector());
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mLine = new Paint();
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeWidth(2.0f);
        mLine.setColor(Color.RED);
	}

    /**
     * Flips between the two bounds and tells the zoom listener, passing true when zooming out. It
     * expects a zoom listener to be registered.
     */
    public void changeZoom() {
		// toggle between minimum and maximum zoom
		if (mZoomScaleFactor >= mMaxScaleFactor) {
			mZoomScaleFactor = mMinScaleFactor;
			requestLayout();
			getZoomListener().onZoomChanged(true);
		} else {
            mZoomScaleFactor = mMaxScaleFactor;
            requestLayout();
			getZoomListener().onZoomChanged(false);
		}
	}

	public OnHallChangedListener getOHallChangedListener() {
		return mOnHallChangedListener;
	}


	public ZoomListener getZoomListener() {
		return mZoomListener;
	}


	/**
	 * Must run after mMapScaleX and mMapScaleY are known, because each area is built with them.
	 * Halls with a left position of 0 or less get no area. Re-applying the selection at the end
	 * binds the overlay to the new area rectangles.
	 */
	public void initAreas() {
		mAreas.clear();
		String culture = getResources().getString(R.string.culture);
		for (HallData hallData : MesseLeipzigApp.getInstance().getActiveFairData().getCompleteHallData().values()) {
            // read base size from hall data
            setBaseSize(hallData.getAreaBaseWidth(), hallData.getAreaBaseHeight());

			if (hallData.getPosLeft() > 0) {

				int imgResId = getImageResId(hallData.getIdentifier(), culture);
				// store & translate all coords into a Path for that view

				AreaPolygonData areaPolygonData = new AreaPolygonData(hallData.getPosLeft(), hallData.getPosTop(),
				        hallData.getPosWidth(), hallData.getPosHeigt(), mMapScaleX, mMapScaleY, imgResId,
				        hallData.getIdentifier(), hallData.getName());

				mAreas.add(areaPolygonData);
			}
		}
		selectHallOnMap(mSelectedHallData);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		// NOP
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		mBitmap = loadedImage;
		// For each dimension, the last hall with a positive base value decides it.
		for (HallData hallData : MesseLeipzigApp.getInstance().getActiveFairData().getCompleteHallData().values()) {
			setBaseSize(hallData.getAreaBaseWidth(), hallData.getAreaBaseHeight());
		}
		// Example: a 1352-pixel-wide bitmap over a base width of 676 gives mMapScaleX 2.0.
		mMapScaleX = mBitmap.getWidth() / mBaseWidth;
		mMapScaleY = mBitmap.getHeight() / mBaseHeight;
		initAreas();
		// Marks the zoom as uncomputed so that initScaling below starts from the minimum, because
		// it keeps the larger of the old zoom and the new minimum.
		mZoomScaleFactor = -1;
		initScaling(getParentDrawingRect());
		requestLayout();
		invalidate();
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason reason) {
		// NOP
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// NOP
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Multiplies the current zoom by the gesture's step and clamps it to the bounds. Returns
		// false when clamping leaves the zoom unchanged, for example when pinching further out
		// while already at the minimum.
		float scaleFactor = mZoomScaleFactor * detector.getScaleFactor(); // multiple by a scale factor
		scaleFactor = Math.max(mMinScaleFactor, Math.min(scaleFactor, mMaxScaleFactor)); // cap the scale factor so it
		                                                                                 // doesn't get too
		                                                                                 // large
		if (scaleFactor != mZoomScaleFactor) {
			mZoomScaleFactor = scaleFactor;
			requestLayout();
			return true;
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// NOP
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Touches go only to the gesture detector, so taps drive selection.
		return mGestureDetector.onTouchEvent(ev);
	}

	/**
	 * Finds the first area whose identifier matches and loads its overlay drawable, bounded to
	 * that area's image rect. No match, or a resource id of 0, leaves no overlay. Passing null
	 * keeps the old drawable, but onDraw skips it because it also checks the selected hall.
	 */
	public void selectHallOnMap(HallData selectedHallData) {
		mSelectedHallData = selectedHallData;

		if (mSelectedHallData != null) {
			selectedDrawable = null;
			// draw a selected area
			for (AreaPolygonData data : mAreas) {
				if (data.getIdentifier().equals(selectedHallData.getIdentifier())) {
					int imgResId = data.getImgResId();
					if (imgResId != 0) {
						selectedDrawable = (BitmapDrawable) getContext().getResources().getDrawable(imgResId);
						selectedDrawable.setBounds(data.getImageRect());
					}
					break;
				}
			}
		}

		invalidate();
	}

	public void setOnHallChangedListener(OnHallChangedListener onHallChangedListener) {
		mOnHallChangedListener = onHallChangedListener;
	}

	public void setOnViewLoadedListener(OnViewLoadedListener onViewLoadedListener) {
		mOnViewLoadedListener = onViewLoadedListener;
	}

	public void setZoomListener(ZoomListener zoomListener) {
		mZoomListener = zoomListener;
	}

	private int getImageResId(String identifier, String culture) {
		// Any culture other than "de", including null, uses the English overlays.
		boolean isGerman = culture != null && culture.equals("de");
		// check hall
		switch (identifier) {
		case "AH200":
			return isGerman ? R.drawable.ol_hall_2_de : R.drawable.ol_hall_2_en;
		case "AH300":
			return isGerman ? R.drawable.ol_hall_3_de : R.drawable.ol_hall_3_en;
		case "AH400":
			return isGerman ? R.drawable.ol_hall_4_de : R.drawable.ol_hall_4_en;
		case "AH500":
			return isGerman ? R.drawable.ol_hall_5_de : R.drawable.ol_hall_5_en;
		case "GK":
		case "GK0":
			return isGerman ? R.drawable.ol_hall_glass_de : R.drawable.ol_hall_glass_en;
		case "HH100":
			return isGerman ? R.drawable.ol_hall_1_de : R.drawable.ol_hall_1_en;
		}
		// 0 means the hall has no overlay image.
		return 0;
	}


    /**
     * A non-positive value keeps the previous dimension, so a hall without base data does not
     * erase another hall's.
     */
    private void setBaseSize(int width, int height) {
        if (width > 0) {
            mBaseWidth = width;
        }
        if (height > 0) {
            mBaseHeight = height;
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		//save position
		canvas.save();
		//scale canvas
		canvas.scale(mZoomScaleFactor, mZoomScaleFactor);
		//draw map
		if (mBitmap != null) {
            // The bitmap and the overlay share bitmap coordinates; the canvas scale maps both to
            // view pixels.
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}
		//draw selected hall image - if available
		if (mSelectedHallData != null && selectedDrawable != null) {
			selectedDrawable.draw(canvas);
		}
		// restore position before scaling
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs the scaling and onViewLoaded only once, at the first layout with a positive width.
		if (mWidth == 0) {
			int measuredWidth = getMeasuredWidth();
			if (measuredWidth > 0) {
				mWidth = measuredWidth;
				initScaling(getParentDrawingRect());
				if (mOnViewLoadedListener != null) {
					mOnViewLoadedListener.onViewLoaded(this);
				}
			}
		}
	}

    /**
     * calculates min and max scale factor based on displayed bitmap and canvas
     * @param rect
     *          parent view rectangle
     */
    private void initScaling(Rect rect) {
        //if bitmap or parent rectangle not available - do nothing
        if (mBitmap != null && rect != null && !rect.isEmpty()) {
            //set minimum and default scaling factor according to available parent area
            mMinScaleFactor = 0.5f;
            // Smallest zoom at which the bitmap covers the parent in both directions. A 1000x600
            // rect over a 2000x1000 bitmap gives max(600/1000, 1000/2000) = 0.6.
            mMinScaleFactor = rect.height() / (float) (mBitmap.getHeight());
            mMinScaleFactor = Math.max(mMinScaleFactor, rect.width() / (float) (mBitmap.getWidth()));
            //set the default zoom to maximum of previous default or new calculated minZoomScale
            mZoomScaleFactor = Math.max(mZoomScaleFactor, mMinScaleFactor);
            //set maximum scale factor
            mMaxScaleFactor = 2.0f;
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //get requested width and height
		MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		//if undefined then set some reasonable default size
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			// Without a height constraint, the view falls back to 300x300.
			width = height = 300;
		}
        //if zoom scale has never been calculated before ... calculate min, max and default scale based on parent rect
        if (mZoomScaleFactor == -1) {
            Rect rect = getParentDrawingRect();
            // An empty parent rect is replaced by the measure size; this writes into the shared
            // parentRect.
            if (rect.isEmpty()) {
                rect.set(0, 0, width, height);
            }
			initScaling(rect);
		}
        //if bitmap and scaling available ...
        if (mBitmap != null && mZoomScaleFactor != -1) {
            //calculate new size based on zoom scale factor
            width = (int) (mBitmap.getWidth() * mZoomScaleFactor);
            // For example, a 2000x1000 bitmap at zoom 0.6 measures 1200x600, so the view's size
            // follows the zoom.
            height = (int) (mBitmap.getHeight() * mZoomScaleFactor);
        }
		setMeasuredDimension(width, height);
	}

	/**
	 * Parent rectangle for map view.
	 * Fragment which displays this view will probably set this correctly
	 */
	private Rect getParentDrawingRect() {
		// One Rect is reused across calls. The listener fills it first, and the parent view's
		// drawing rect is used only if it stays empty.
		if (parentRect == null) {
			parentRect = new Rect();
		}
		if (mOnViewLoadedListener != null) {
			mOnViewLoadedListener.getDrawingRect(parentRect);
		}
		//if it is not properly initialized, then just get parent rect from parent (if it is a View)
		if (parentRect.isEmpty() && getParent() instanceof View) {
			((View) getParent()).getDrawingRect(parentRect);
		}
		return parentRect;
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
		//get hall map url and start image loading
		FairConfiguration fairConfiguration = MesseLeipzigApp.getInstance().getFairConfiguration();
		if (fairConfiguration != null) {
			// Results arrive through this view's ImageLoadingListener callbacks; only completion
			// changes any state.
			ImageLoader.getInstance().loadImage(fairConfiguration.getHallMapUrl(), this);
		}
    }

    private class MapGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector receive the rest of the gesture, so
			// taps can be confirmed.
			return true;
		}

		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Undoes the canvas scale: a tap at (300, 200) at zoom 2.0 is tested at (150, 100) in
            // bitmap coordinates.
            int x = (int) (e.getX() / mZoomScaleFactor);
			int y = (int) (e.getY() / mZoomScaleFactor);
			// means we have to check all paths to see with which rect the clicked point intersects
			HallData hallData = null;
			// Areas are checked in the order they were built, and the first containing region
			// wins.
			for (AreaPolygonData areaPolygonData : mAreas) {
				Region region = areaPolygonData.getRegion();
				// check if touched point is contained region
				if (region.contains(x, y)) {
					hallData = MesseLeipzigApp.getInstance().getActiveFairData().getCompleteHallData()
					        .get(areaPolygonData.getIdentifier());
					break;
				}

			}

			// Tapping the hall that is already selected, or empty map, changes nothing and
			// notifies no one.
			if (hallData != null && !hallData.equals(mSelectedHallData)) {
				selectHallOnMap(hallData);
				if (mOnHallChangedListener != null) {
					mOnHallChangedListener.onHallChanged(mSelectedHallData);
				}

				invalidate();
			}
			return super.onSingleTapConfirmed(e);
		}
	}
}
