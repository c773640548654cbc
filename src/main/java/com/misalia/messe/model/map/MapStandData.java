/*
 * Models one stand on a hall map: its outline polygons, number labels, main and sub exhibitors
 * keyed by id, a description, flags, and an optional logo URL and bitmap. Polygons and labels are
 * added while parsing. getFrame later merges the polygon frames into one cached bounding box.
 * Logos given to setLogoImage are halved until both sides are at most 300 pixels.
 */
package com.misalia.messe.model.map;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MapStandData {
    private final HashMap<String, MapExhibitorData> mainExhibitors = new HashMap<>();
    private final HashMap<String, MapExhibitorData> subExhibitors = new HashMap<>();
    private final ArrayList<MapTextData> numbers = new ArrayList<>();
    /**
     * A single exhibitor held apart from mainExhibitors. The no-argument getMainExhibitor returns
     * this instance.
     */
    private final MapExhibitorData mainExhibitor = new MapExhibitorData();
    private boolean dummy;
    private boolean hasBanner;
    private String mainDescription;
    private RectF frame;
    /**
     * Not final: setPolygons may replace it, and addPolygon recreates it when it is null, but
     * getFrame needs it to be non-null.
     */
    private ArrayList<MapPolygonData> polygons = new ArrayList<>();
    private String logoUrl;
    private Bitmap logoImage;

    public MapStandData() {
    }

    /**
     * Entries without "title" are skipped. Missing keys take the opt defaults: an empty anchor
     * falls to left alignment, rotate is false, and missing coordinates become NaN. x and y are
     * multiplied by scale.
     */
    public void addNumber(JSONObject number, float scale) {
        if (number != null && number.has("title")) {
            MapTextData text = new MapTextData();
            text.setText(number.optString("title"));
            text.setAnchor(number.optString("anchorPoint"));
            text.setRotate(number.optBoolean("rotate"));
            text.setX((float) number.optDouble("x") * scale);
            text.setY((float) number.optDouble("y") * scale);
            numbers.add(text);
        }
    }

    public void addPolygon(MapPolygonData polygon) {
        if (polygons == null) {
            polygons = new ArrayList<>();
        }
        polygons.add(polygon);
    }

    public RectF getFrame() {
        // The cache is rebuilt whenever it is empty, so a stand without polygons computes a new
        // empty rect on each call.
        if (frame == null || frame.isEmpty()) {
            frame = new RectF();
            for (MapPolygonData polygon : getPolygons()) {
                if (frame.isEmpty()) {
                    // Copies the first frame so that later unions do not alter the polygon's own
                    // frame.
                    frame = new RectF(polygon.getFrame());
                } else {
                    frame.union(polygon.getFrame());
                }
            }
        }
        return frame;
    }

    public String getMainDescription() {
        return this.mainDescription;
    }

    public MapExhibitorData getMainExhibitor() {
        return mainExhibitor;
    }

    /**
     * Get-or-create by id, the same as getSubExhibitor: an unknown id stores and returns an empty
     * exhibitor.
     */
    public MapExhibitorData getMainExhibitor(final String id) {
        MapExhibitorData exhibitor = mainExhibitors.get(id);
        if (exhibitor == null) {
            exhibitor = new MapExhibitorData();
            mainExhibitors.put(id, exhibitor);
        }
        return exhibitor;
    }

    public HashMap<String, MapExhibitorData> getMainExhibitors() {
        return mainExhibitors;
    }

    public ArrayList<MapTextData> getNumbers() {
        return numbers;
    }

    public ArrayList<MapPolygonData> getPolygons() {
        return polygons;
    }

    public MapExhibitorData getSubExhibitor(String id) {
        MapExhibitorData exhibitor = subExhibitors.get(id);
        if (exhibitor == null) {
            exhibitor = new MapExhibitorData();
            subExhibitors.put(id, exhibitor);
        }
        return exhibitor;
    }

    public HashMap<String, MapExhibitorData> getSubExhibitors() {
        return subExhibitors;
    }

    public boolean hasBanner() {
        return hasBanner;
    }

    public boolean isDummy() {
        return this.dummy;
    }

    public void setDummy(boolean value) {
        this.dummy = value;
    }

    public void setHasBanner(boolean hasBanner) {
        this.hasBanner = hasBanner;
    }

    public void setMainDescription(String mainDescription) {
        this.mainDescription = mainDescription;
    }

    public void setPolygons(ArrayList<MapPolygonData> polygons) {
        this.polygons = polygons;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public void setLogoImage(Bitmap logoImage) {
        // Null is ignored and keeps any earlier logo. For example, 1000x400 halves to 500x200 and
        // then to 250x100. 301x301 halves once to 150.5, which is truncated to 150.
        if (logoImage != null) {
            float logoWidth = logoImage.getWidth();
            float logoHeight = logoImage.getHeight();
            // halve the size until both sides fit into 300
            while (logoWidth > 300 || logoHeight > 300) {
                logoWidth /= 2;
                logoHeight /= 2;
            }
            if (logoWidth == logoImage.getWidth() && logoHeight == logoImage.getHeight()) {
                // A logo already within 300 on both sides is kept as the same object, with no
                // copy.
                this.logoImage = logoImage;
            } else {
                // A filter value of false picks nearest pixels instead of bilinear filtering.
                this.logoImage = Bitmap.createScaledBitmap(logoImage, (int) logoWidth, (int) logoHeight, false);
            }
        }
    }

    public Bitmap getLogoImage() {
        return this.logoImage;
    }
}
