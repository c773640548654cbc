/*
 * Describes a rectangular map area tied to an image resource, an identifier and a name. The
 * superclass builds the scaled frame, path and region from the same arguments, and toString
 * renders the name followed by the identifier in parentheses.
 */
package com.misalia.messe.model.map;

import android.graphics.Rect;

import java.util.Locale;

public class AreaPolygonData extends MapPolygonData {

    private final Rect mImgRect;
    private final int mImgResId;
    private final String mIdentifier;
    private final String mName;

    public AreaPolygonData(int x, int y, int width, int height, float scaleX, float scaleY, int imgResId, String identifier, String name) {

        super(x, y, width, height, scaleX, scaleY);
        // Each scaled edge is truncated to int. For example, x 10, width 5 and scaleX 1.5 give
        // left 15, and right 22 from 22.5.
        this.mImgRect = new Rect((int) (x * scaleX), (int) (y * scaleY), (int) ((x + width) * scaleX), (int) ((y + height) * scaleY));
        this.mImgResId = imgResId;
        this.mIdentifier = identifier;
        this.mName = name;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public Rect getImageRect() {
        return this.mImgRect;
    }

    public int getImgResId() {
        return this.mImgResId;
    }

    public String getName() {
        return this.mName;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s (%s)", this.mName, this.mIdentifier);
    }
}
