/*
 * Turns a hall's JSON plan into map data: the ground outline, walls, hall labels and booths.
 * Coordinates are multiplied by the hall's scale factor. Each booth is linked to the registration
 * ids of its exhibitors. Static helpers parse colours, numbers and comma-separated points.
 */
package com.misalia.messe.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.misalia.messe.model.HallData;
import com.misalia.messe.model.map.MapHallData;
import com.misalia.messe.model.map.MapInfrastructurPolygonData;
import com.misalia.messe.model.map.MapPolygonData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.messe.model.map.MapTextData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HallMapParser {

	private static final String ENCODING = "UTF-8";
	public static final float SCALE_FACTOR = 2f;

	/**
	 * An empty or null string gives black. A missing leading '#' is added, so "FF0000" is parsed
	 * as "#FF0000".
	 */
	public static int colorFromString( final String colorString ) {
		
		if( colorString == null || colorString.length() == 0 ) {
			return Color.BLACK;
		} else {
			return Color.parseColor(colorString.startsWith("#") ? colorString : "#"+colorString);
		}
	}
	
	/**
	 * Text that is not a number gives 0 instead of an exception. getLong below does the same.
	 */
	public static float getFloat( final String number ) {
		
		try {
			return Float.valueOf(number);
		
		} catch( NumberFormatException e ) {
			e.printStackTrace();
		}

		return 0.0f;
	}

	public static long getLong( final String number ) {
		
		try {
			return Long.valueOf(number);
		
		} catch( NumberFormatException e ) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * A missing "booths", "height" or "width" throws to the caller. A bad wall, label or booth is
	 * only logged and skipped, so the rest of the plan is still built.
	 */
	public static MapHallData parseJson( final JSONObject jsonData, final HallData hallData ) throws JSONException {
		
		if( jsonData == null ) return null;

		final float scaleFactor = (float)hallData.getScaleFactor();
		
		final MapHallData mapHallData = new MapHallData();

		// exhibitor stands
     	JSONArray exhibitorArray = jsonData.getJSONArray("booths");

     	// add hall surface
     	final float surfaceHeight = (float)jsonData.getDouble("height");
     	final float surfaceWidth = (float)jsonData.getDouble("width");
     	// The ground spans from the origin to width and height, with the same scale on both axes.
     	// For example, width 40 at scale 15 reaches 600.
     	final MapPolygonData polygonData = new MapPolygonData(0.0f, 0.0f, surfaceWidth, surfaceHeight, scaleFactor, scaleFactor);
     	
     	mapHallData.setGroundPolygon(polygonData);

     	// add walls
		JSONArray wallArray = jsonData.optJSONArray("walls");
		if( wallArray != null ) {
			for( int k = 0; k < wallArray.length(); k++ ) {

				JSONObject wallObject = wallArray.optJSONObject(k);
				if( wallObject != null ) {
					try {
						// Walls, labels and stands are fetched from mapHallData by their array
						// index as a string.
						MapInfrastructurPolygonData data = mapHallData.getInfrastructurPolygon(String.valueOf(k));
						data.setPolygon(new MapPolygonData(wallObject.getJSONArray("coordinates"), null, scaleFactor));
						data.setFillColor(0xFF222222);
						data.setStrokeColor(0xFF222222);
					
					} catch( JSONException e ) {
						e.printStackTrace();
					}
				}
			}
		}

		// add hall names
		JSONArray hallInfoArray = jsonData.optJSONArray("hallInformation");
		if( hallInfoArray != null ) {
			for( int k = 0; k < hallInfoArray.length(); k++ ) {

				JSONObject hallInfoObject = hallInfoArray.optJSONObject(k);
				if( hallInfoObject != null ) {
					try {
						MapTextData data = mapHallData.getHallInformation(String.valueOf(k));
						data.setAnchor(hallInfoObject.getString("anchorPoint"));
						data.setRotate(hallInfoObject.optBoolean("rotate"));
						data.setText(hallInfoObject.getString("text"));
						// Label positions are scaled like the outlines. For example, x 10 at scale
						// 15 becomes 150.
						data.setX((float)hallInfoObject.getDouble("x") * scaleFactor);
						data.setY((float)hallInfoObject.getDouble("y") * scaleFactor);
					
					} catch( JSONException e ) {
						e.printStackTrace();
					}
				}
			}
		}

		// iterate over each booth
		for( int k = 0; k < exhibitorArray.length(); k++ ) {

			// If a booth throws, whatever was already set on its stand is kept and the loop moves
			// on to the next booth.
			try {
				MapStandData standData = mapHallData.getStand(String.valueOf(k));

				JSONObject exhibitorObject = exhibitorArray.getJSONObject(k);

				// mark dummy booth
				standData.setDummy(exhibitorObject.optBoolean("dummyBooth"));
				
				// backlink data to hall
				JSONArray idArray = exhibitorObject.optJSONArray("ids");
				if( idArray != null && idArray.length() > 0 ) {
					// The first id goes to the main exhibitor and later ids to further exhibitors
					// keyed by their index. Each id also maps to a list of stands, so one
					// exhibitor with several booths finds all of them.
					for( int i = 0; i < idArray.length(); i++ ) {

						String id = idArray.getString(i);
						
						((i == 0) ? standData.getMainExhibitor() :
						            standData.getMainExhibitor(String.valueOf(i))).setRegistrationId(id);

						// The list for an id is created the first time that id is seen.
						if( mapHallData.getExhibitorStand(id) == null ) {
							mapHallData.getStandsByRegistrationId().put(id, new ArrayList<MapStandData>());
						}
						mapHallData.getExhibitorStand(id).add(standData);
					}
				}
				
				// add booth number (collect texts to later add them to main exhibitor)
				StringBuilder sb = new StringBuilder();
				JSONArray numberArray = exhibitorObject.optJSONArray("number");
				if( numberArray != null ) {

					for( int k2 = 0; k2 < numberArray.length(); k2++ ) {
						JSONObject numberObject = numberArray.optJSONObject(k2);
						if( numberObject != null && numberObject.has("title") ) {
							// Titles are joined with single spaces, so "A" and "B" give "A B".
							if( sb.length() > 0 ) sb.append(" ");
							sb.append(numberObject.getString("title"));
						}
						// addNumber is called for every entry, including entries without a title.
						standData.addNumber(numberObject, scaleFactor);
					}
					standData.setMainDescription(sb.toString());
				}
				
				// add booth title (collect texts to later add them to dummy booth description)
				sb.setLength(0);
				JSONArray textArray = exhibitorObject.optJSONArray("titles");
				if( textArray != null ) {

					for( int k2 = 0; k2 < textArray.length(); k2++ ) {
						JSONObject textObject = textArray.optJSONObject(k2);
						if( textObject != null && textObject.has("text") ) {
							if( sb.length() > 0 ) sb.append(" ");
							sb.append(textObject.getString("text"));
						}
					}
					// A dummy booth with no number text uses its titles as the description. Any
					// other booth uses them as the main exhibitor's name.
					if( standData.isDummy() && TextUtils.isEmpty(standData.getMainDescription()) ) {
						standData.setMainDescription(sb.toString());
					} else {
						standData.getMainExhibitor().setExhibitorName(sb.toString());
					}
				}

				// add booth outline
				JSONObject pathObject = exhibitorObject.getJSONObject("path");

				// The placeholder array may be absent. The outline is added only when coordinates
				// exist.
				JSONArray positionArray = pathObject.optJSONArray("coordinates");
				JSONArray placeholderArray = pathObject.optJSONArray("placeholder");

				if( positionArray != null ) {
					MapPolygonData data = new MapPolygonData(positionArray, placeholderArray, scaleFactor);
					standData.addPolygon(data);
				}

			} catch( JSONException e ) {
				e.printStackTrace();
			}
		}

		return mapHallData;
	}


	/**
	 * Splits "x,y" at the comma and scales both parts by SCALE_FACTOR, so "3,4" becomes (6, 8). A
	 * part that is not a number becomes 0.
	 */
	public static PointF pointFromString( final String coordinate ) {

		String[] number = coordinate.split(",");
		
		// read point coordinate from given number array
		float x = getFloat(number[0]);
		float y = getFloat(number[1]);
		
		// scale point
		return new PointF(x * SCALE_FACTOR, y * SCALE_FACTOR);
	}
	
	/**
	 * Same as above, but with separate scales for each axis.
	 */
	public static PointF pointFromString( final String coordinate, final float scaleX, final float scaleY ) {

		String[] number = coordinate.split(",");
		
		// read point coordinate from given number array
		float x = getFloat(number[0]);
		float y = getFloat(number[1]);
		
		// scale point
		return new PointF(x * scaleX, y * scaleY);
	}

}
