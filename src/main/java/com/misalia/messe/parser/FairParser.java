/*
 * Builds the app's list of fair configurations from the "app_fairs" array of a configuration
 * object and reports whether every entry could be read.
 */
package com.misalia.messe.parser;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FairParser {


	public static boolean parseConfigurationFile(final JSONObject fairConfigObject, final MesseLeipzigApp app) {

		boolean noError = true;

		app.setFairConfigurationList(new ArrayList<FairConfiguration>());

		final int baseColor = app.getResources().getColor(R.color.main_color);

		// parse configuration file
		try {
			JSONArray appFairsJson = fairConfigObject.getJSONArray("app_fairs");
			for( int k = 0; k < appFairsJson.length(); k++ ) {
				// A failed entry is skipped while later entries are still read, and the result
				// turns false. Ignored configurations are dropped without counting as errors.
				try {
					JSONObject fairConfigJson = appFairsJson.getJSONObject(k);
					FairConfiguration fairConfig = new FairConfiguration(fairConfigJson, k, baseColor);
					List<FairConfiguration> fairConfigList = app.getAllConfigurations();
					if( !fairConfig.isIgnored() ) {
						fairConfigList.add(fairConfig);
					}

				} catch( JSONException e ) {
					noError = false;
					e.printStackTrace();
				}
			}
		} catch( JSONException e ) {
			noError = false;
			e.printStackTrace();
		}

		return noError;
	}

}
