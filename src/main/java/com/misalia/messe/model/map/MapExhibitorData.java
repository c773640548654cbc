/*
 * Holds an exhibitor's name and registration id, both null until set. MapHallData uses the
 * registration id as the key for looking up that exhibitor's stands.
 */
package com.misalia.messe.model.map;

public class MapExhibitorData {
    private String exhibitorName;
    private String registrationId;

    public MapExhibitorData() {
    }

    public String getExhibitorName() {
        return exhibitorName;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setExhibitorName(String exhibitorName) {
        this.exhibitorName = exhibitorName;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
