package com.misalia.messe.model.map;

/**
 * An infrastructure outline of a hall plan, e.g. a wall, with its ARGB fill and stroke colours.
 */
public class MapInfrastructurPolygonData {
    private MapPolygonData mPolygon;
    private int mFillColor;
    private int mStrokeColor;

    public MapInfrastructurPolygonData() {
    }

    public MapPolygonData getPolygon() {
        return mPolygon;
    }

    public void setPolygon(MapPolygonData mPolygon) {
        this.mPolygon = mPolygon;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int mFillColor) {
        this.mFillColor = mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int mStrokeColor) {
        this.mStrokeColor = mStrokeColor;
    }
}
