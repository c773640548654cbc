/*
 * Base for filter entries: subclasses supply the key, name and hall flag, and getJSONObject packs
 * them into an object with "key", "name" and "hall".
 */
package com.misalia.messe.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterItem {
	
    abstract public String getKey();
    abstract public String getName();
    abstract public boolean isHall();
    
    /**
     * Returns null instead of a partial object if any put throws.
     */
    public JSONObject getJSONObject() {
    	JSONObject o = new JSONObject();
    	try {
    		o.put("key", getKey());
    		o.put("name", getName());
    		o.put("hall", isHall());
    	}
    	catch (JSONException e) {
    		o = null;
    	}
        return o;
        
    }
}
