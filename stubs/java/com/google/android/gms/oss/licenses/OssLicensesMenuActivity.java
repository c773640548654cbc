/*
 * Stand-in for Google Play services' open source licences screen (not served by any registry
 * here): an Activity that shows the title it was given and the libraries the app is built with.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "Android Support Library 28.0.0 (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "StickyListHeaders 2.7.0 (Apache License 2.0)",
            "StickyGridHeaders 1.0.1 (Apache License 2.0)",
            "AndroidSlidingUpPanel 3.2.1 (Apache License 2.0)",
            "NineOldAndroids 2.4.0 (Apache License 2.0)",
            "Universal Image Loader 1.9.5 (Apache License 2.0)"
    };

    private static String sTitle;

    public static void setActivityTitle(String title) {
        sTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sTitle != null) {
            setTitle(sTitle);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
