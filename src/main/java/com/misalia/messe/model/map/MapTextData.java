/*
 * Holds one map label: its text and position, its horizontal alignment, whether it is anchored at
 * its bottom edge, and whether it is rotated. The fields are public and also have setters.
 */
package com.misalia.messe.model.map;

import android.graphics.Paint;

public class MapTextData {
    public float x;
    public float y;
    public Paint.Align align;
    public boolean bottom;
    public boolean rotate;
    public String text;

    public MapTextData() {
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    /**
     * Unknown names, including TopLeft, give left alignment. bottom is only ever set to true, so a
     * later top anchor does not clear it. A null anchor makes the string switch throw
     * NullPointerException.
     */
    public void setAnchor(String anchor) {
        switch (anchor) {
            case "TopCenter":
                align = Paint.Align.CENTER;
                break;
            case "BottomCenter":
                bottom = true;
                align = Paint.Align.CENTER;
                break;
            case "TopRight":
                align = Paint.Align.RIGHT;
                break;
            case "BottomRight":
                bottom = true;
                align = Paint.Align.RIGHT;
                break;
            case "BottomLeft":
                bottom = true;
                // falls through to left alignment
            default:
                align = Paint.Align.LEFT;
                break;
        }
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
