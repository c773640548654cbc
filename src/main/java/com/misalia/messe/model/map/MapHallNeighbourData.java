/*
 * Pairs a neighbouring hall's id with its outline polygon. MapHallData.getFrame merges this
 * polygon's frame into the hall frame, so the polygon must be set before that call.
 */
package com.misalia.messe.model.map;

public class MapHallNeighbourData {
    private String mHallID;
    private MapPolygonData mPolygon;

    public MapHallNeighbourData() {
    }

    public String getHallID() {
        return mHallID;
    }

    public void setHallID(String mHallID) {
        this.mHallID = mHallID;
    }

    public MapPolygonData getPolygon() {
        return mPolygon;
    }

    public void setPolygon(MapPolygonData mPolygon) {
        this.mPolygon = mPolygon;
    }
}
