/*
 * Gathers the data drawn for one hall: stands, infrastructure symbols and polygons, neighbouring
 * halls, text labels, and the ground polygon, image and offset. Keyed getters create entries on
 * demand, so a parser can fill objects by key, while the plural getters hand out the live maps.
 * Stands are also indexed by registration id. getFrame derives a cached bounding box from the
 * ground polygon and the neighbours.
 */
package com.misalia.messe.model.map;

import android.graphics.RectF;

import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.Hall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapHallData {

    private final HashMap<String, MapInfrastructurSymbolData> infrastructurSymbols = new HashMap<>();
    private final HashMap<String, MapInfrastructurPolygonData> infrastructurPolygons = new HashMap<>();
    private final HashMap<String, MapHallNeighbourData> neighbours = new HashMap<>();
    /**
     * Declared as HashMap but built as LinkedHashMap, so iterating the labels follows the order in
     * which they were first requested.
     */
    private final HashMap<String, MapTextData> hallInformations = new LinkedHashMap<>();
    private final HashMap<String, MapStandData> stands = new HashMap<>();
    /**
     * Maps a registration id to all stands of that exhibitor. Nothing in this class fills it, so
     * callers add lists through getStandsByRegistrationId.
     */
    Map<String, ArrayList<MapStandData>> exhibitorStandMap = new HashMap<>();
    private String groundImageData;
    private long groundOffsetX;
    private long groundOffsetY;
    private MapPolygonData groundPolygon;
    private float zoom;
    private RectF frame;
    private boolean logosLoaded;

    public MapHallData() {
    }

    /**
     * Returns null, not an empty list, when no stands are stored for the exhibitor's registration
     * id.
     */
    public List<MapStandData> getExhibitorStand(MapExhibitorData exhibitor) {
        return exhibitorStandMap.get(exhibitor.getRegistrationId());
    }

    public List<MapStandData> getExhibitorStand(final String id) {
        return exhibitorStandMap.get(id);
    }

    /**
     * Collects the stands stored under the registration of each of the exhibitor's halls. It never
     * returns null, skips halls without stands, and keeps duplicates if two halls share one
     * registration.
     */
    public List<MapStandData> getExhibitorStands(ExhibitorMainData exhibitor) {
        List<MapStandData> result = new ArrayList<>();
        List<Hall> halls = exhibitor.getHalls();
        if (halls != null) {
            for (Hall hall : halls) {
                List<MapStandData> list = exhibitorStandMap.get(hall.getRegistration());
                if (list != null) {
                    result.addAll(list);
                }
            }
        }
        return result;
    }

    public RectF getFrame() {
        // The frame is computed once and cached, so changes to the ground polygon or neighbours
        // after the first call are not reflected.
        if (frame == null) {
            if (groundPolygon != null) {
                frame = new RectF(groundPolygon.getFrame());
                // Negative insets enlarge the rect by 20 on the left and right and by 60 on the
                // top and bottom. For example, a ground frame (0,0,100,50) becomes
                // (-20,-60,120,110) before neighbours are merged. Each neighbour needs its polygon
                // set by this point.
                frame.inset(-20, -60);
                for (MapHallNeighbourData neighbour : neighbours.values()) {
                    frame.union(neighbour.getPolygon().getFrame());
                }
            } else {
                // Without a ground polygon, an empty rect is cached and stays empty even if a
                // ground polygon is set later.
                frame = new RectF();
            }
        }
        return frame;
    }

    public String getGroundImageData() {
        return groundImageData;
    }

    public long getGroundOffsetX() {
        return groundOffsetX;
    }

    public long getGroundOffsetY() {
        return groundOffsetY;
    }

    public MapPolygonData getGroundPolygon() {
        return groundPolygon;
    }

    /**
     * Get-or-create: an unknown key stores and returns a fresh empty label, so repeated calls with
     * one key fill the same object. The other keyed getters below work the same way.
     */
    public MapTextData getHallInformation(String key) {
        MapTextData result = hallInformations.get(key);
        if (result == null) {
            result = new MapTextData();
            hallInformations.put(key, result);
        }
        return result;
    }

    public HashMap<String, MapTextData> getHallInformations() {
        return hallInformations;
    }

    public MapInfrastructurPolygonData getInfrastructurPolygon(String key) {
        MapInfrastructurPolygonData result = infrastructurPolygons.get(key);
        if (result == null) {
            result = new MapInfrastructurPolygonData();
            infrastructurPolygons.put(key, result);
        }
        return result;
    }

    public HashMap<String, MapInfrastructurPolygonData> getInfrastructurPolygons() {
        return infrastructurPolygons;
    }

    public MapInfrastructurSymbolData getInfrastructurSymbol(String key) {
        MapInfrastructurSymbolData result = infrastructurSymbols.get(key);
        if (result == null) {
            result = new MapInfrastructurSymbolData();
            infrastructurSymbols.put(key, result);
        }
        return result;
    }

    public HashMap<String, MapInfrastructurSymbolData> getInfrastructurSymbols() {
        return infrastructurSymbols;
    }

    public MapHallNeighbourData getNeighbour(String key) {
        MapHallNeighbourData result = neighbours.get(key);
        if (result == null) {
            result = new MapHallNeighbourData();
            neighbours.put(key, result);
        }
        return result;
    }

    public HashMap<String, MapHallNeighbourData> getNeighbours() {
        return neighbours;
    }

    public MapStandData getStand(String key) {
        MapStandData result = stands.get(key);
        if (result == null) {
            result = new MapStandData();
            stands.put(key, result);
        }
        return result;
    }

    public HashMap<String, MapStandData> getStands() {
        return stands;
    }

    public Map<String, ArrayList<MapStandData>> getStandsByRegistrationId() {
        return exhibitorStandMap;
    }

    public float getZoom() {
        return zoom;
    }

    public void setGroundImage(String image) {
        groundImageData = image;
    }

    public void setGroundOffset(long x, long y) {
        groundOffsetX = x;
        groundOffsetY = y;
    }

    public void setGroundPolygon(MapPolygonData groundPolygon) {
        this.groundPolygon = groundPolygon;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public boolean isLogosLoaded() {
        return logosLoaded;
    }

    public void setLogosLoaded(boolean logosLoaded) {
        this.logosLoaded = logosLoaded;
    }
}
