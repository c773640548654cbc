/*
 * Reads a login reply object for an error text, content language, full name and session ticket,
 * and marks failures by overwriting the HTTP code with negative values. Unlike the favorites
 * reply, parsing is tried whatever HTTP code the base class recorded. A body without a JSON object
 * gives -411.
 */
package com.misalia.messe.connection;

import android.text.TextUtils;

import com.misalia.connection.Request;
import com.misalia.connection.Response;
import com.misalia.utils.JSON;

import org.json.JSONObject;

public class LoginSyncResponse extends Response {

    private static final String JSON_ERROR = "error";
    private static final String JSON_LANGUAGE = "content_lang";
    private static final String JSON_FULL_NAME = "fullname";
    private static final String JSON_SESSION_ID = "ticket";

    private String mError, mLanguage, mFullName, mSessionId;

    public LoginSyncResponse(Request request) {
        super(request);
    }

    public String getFullName() {
        return mFullName;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public void setData(String data) {
        super.setData(data);
        JSONObject json = getJsonObject();
        if (json != null) {
            parse(json);
        } else {
            setHTTPCode(-411);
        }
    }

    private void parse(JSONObject json) {
        // Each field falls back to null when its key is absent.
        mError =      JSON.getString(json, JSON_ERROR, null);

        mLanguage =   JSON.getString(json, JSON_LANGUAGE, null);
        mFullName =   JSON.getString(json, JSON_FULL_NAME, null);
        mSessionId =  JSON.getString(json, JSON_SESSION_ID, null);

        // An error text takes precedence over a missing ticket, so a reply with both yields -410,
        // not -412; the language and name parsed above stay readable in either case.
        if (!TextUtils.isEmpty(mError)) {
            setHTTPCode(-410);
        } else if (TextUtils.isEmpty(mSessionId)) {
            setHTTPCode(-412);
        }
    }
}
