/*
 * Represents a map shape in scaled coordinates in three linked forms: a bounding frame, a Path,
 * and a Region built from that path, which supports point containment tests. One constructor makes
 * an axis-aligned rectangle with separate x and y scales. The other traces a polygon from JSON
 * points with one shared scale and can read a placeholder rectangle. The getters hand out the
 * internal objects rather than copies.
 */
package com.misalia.messe.model.map;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapPolygonData {

    private final RectF mFrame = new RectF();
    private final Path mPath = new Path();
    private final Region mRegion = new Region();
    private final float mScaleX;
    private final float mScaleY;
    private RectF mPlaceholder;

    public MapPolygonData(float x, float y, float width, float height, float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        // Corners are scaled. For example, x 10, width 20 and scaleX 2 give left 20 and right 60.
        mFrame.set(x * scaleX, y * scaleY, (x + width) * scaleX, (y + height) * scaleY);
        mPath.addRect(mFrame, Path.Direction.CW);
        mPath.close();
        // The clip region is the frame truncated to ints, so the region holds only the part of the
        // path inside those integer bounds.
        mRegion.setPath(mPath, new Region(
                (int) mFrame.left,
                (int) mFrame.top,
                (int) mFrame.right,
                (int) mFrame.bottom));
    }

    public MapPolygonData(JSONArray arr, JSONArray placeholder, float scale) throws JSONException {
        mScaleX = scale;
        mScaleY = scale;
        // Each entry must be an object with numeric x and y, or getDouble throws JSONException.
        // The first point starts the path and each later point adds a straight line. An empty
        // array leaves the path and frame empty.
        for (int index = 0; index < arr.length(); index++) {
            JSONObject p = arr.getJSONObject(index);
            float pointX = (float) p.getDouble("x") * scale;
            float pointY = (float) p.getDouble("y") * scale;
            if (index == 0) {
                mPath.moveTo(pointX, pointY);
            } else {
                mPath.lineTo(pointX, pointY);
            }
        }
        mPath.close();
        mPath.computeBounds(mFrame, false);
        mRegion.setPath(mPath, new Region(
                (int) mFrame.left,
                (int) mFrame.top,
                (int) mFrame.right,
                (int) mFrame.bottom));
        // get current placeholder from JSON
        if (placeholder != null && placeholder.length() == 2) {
            // Used only with exactly two object entries, read as top-left then bottom-right. The
            // corners are scaled but not reordered.
            JSONObject topLeft = placeholder.optJSONObject(0);
            JSONObject bottomRight = placeholder.optJSONObject(1);
            if (topLeft != null && bottomRight != null) {
                float x1 = (float) topLeft.getDouble("x") * scale;
                float y1 = (float) topLeft.getDouble("y") * scale;
                float x2 = (float) bottomRight.getDouble("x") * scale;
                float y2 = (float) bottomRight.getDouble("y") * scale;
                mPlaceholder = new RectF(x1, y1, x2, y2);
            }
        }
        // make rect as placeholder if no placeholder was found
        if (mPlaceholder == null && mPath.isRect(mFrame)) {
            // The placeholder is then the same RectF object as the frame, not a copy.
            mPlaceholder = mFrame;
        }
    }

    /**
     * Returns the frame.
     */
    public RectF getFrame() {
        return mFrame;
    }

    /**
     * Returns the path.
     */
    public Path getPath() {
        return mPath;
    }

    /**
     * Returns the region.
     */
    public Region getRegion() {
        return mRegion;
    }

    /**
     * Returns the horizontal scale it was created with.
     */
    public float getScaleX() {
        return mScaleX;
    }

    /**
     * Returns the vertical scale it was created with.
     */
    public float getScaleY() {
        return mScaleY;
    }

    /**
     * Returns the placeholder rect, or the frame if no placeholder was given and the polygon is a rectangle.
     */
    public RectF getPlaceholder() {
        return mPlaceholder;
    }
}
