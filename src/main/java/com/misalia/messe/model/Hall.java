/*
 * Describes a booth location: a hall id, which also serves as the name, a booth id, a registration
 * number, and whether the booth belongs to the main exhibitor. A Hall can be built from a
 * JSONObject, streamed from a JsonReader, or given directly. The two static fromJson methods wrap
 * the parsing constructors and return null on a JSONException or IOException.
 */
package com.misalia.messe.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Hall {
    public String id;
    public String name;
    public String stand;
    private boolean main;
    private String registration;

    public static Hall fromJson(JSONObject json) {
        if (json != null) {
            try {
                return new Hall(json);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike the JSONObject path, a hall read from a stream is also dropped when its hall id or
     * booth id is missing or empty, since those fields simply stay null on this path.
     */
    public static Hall fromJson(JsonReader reader) {
        try {
            Hall hall = new Hall(reader);
            if (hall.isValid()) {
                return hall;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * hall_id and booth_id are required and throw when missing, while the registration defaults to
     * "" and main to false.
     */
    public Hall(JSONObject jHall) throws JSONException {
        this.name = this.id = jHall.getString("hall_id");
        this.stand = jHall.getString("booth_id");
        this.registration = jHall.optString("registration_number");
        this.main = jHall.optBoolean("is_booth_of_main_exhibitor");
    }

    /**
     * The reader must sit at the start of an object, and unknown fields are skipped so that it
     * ends just past that object. The local variable name shadows the field, hence this.name.
     */
    public Hall(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("hall_id")) {
                this.name = this.id = reader.nextString();
            }
            else if (name.equals("booth_id")) {
                this.stand = reader.nextString();
            }
            else if (name.equals("registration_number")) {
                this.registration = reader.nextString();
            }
            else if (name.equals("is_booth_of_main_exhibitor")) {
                this.main = reader.nextBoolean();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public Hall(String id, String name, String stand, String registration, boolean main) {
        this.id = id;
        this.name = name;
        this.stand = stand;
        this.registration = registration;
        this.main = main;
    }

    public String getRegistration() {
        return registration;
    }

    public boolean isMain() {
        return main;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    @Override
    public String toString() {
        // For example, "H3 / C12".
        return String.format(Locale.getDefault(), "%s / %s", this.name, this.stand);
    }

    private boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(stand);
    }
}
