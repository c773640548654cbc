/*
 * Holds one infrastructure symbol's id and its position on the map, both null until set.
 * MapHallData creates these empty on the first lookup of a key.
 */
package com.misalia.messe.model.map;

import android.graphics.PointF;

public class MapInfrastructurSymbolData {

    private PointF mPosition;
    private String mSymbolID;

    public MapInfrastructurSymbolData() {
    }

    public String getSymbolID() {
        return mSymbolID;
    }

    public void setSymbolID(String mSymbolID) {
        this.mSymbolID = mSymbolID;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public void setPosition(PointF mPosition) {
        this.mPosition = mPosition;
    }
}
