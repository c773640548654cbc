/*
 * Shows the imprint as a special-event detail page whose content points to a local asset path
 * named by the fair's API id, with the navigation drawer never enabled.
 */
package com.misalia.messe.ui;

import android.view.View;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.SpecialEvent;

public class ImprintFragment extends SpecialEventDetailsFragment
{
    private static SpecialEvent event;

    /**
     * Static because it runs inside the super constructor call, before the instance exists; each
     * call overwrites the shared event field.
     */
    private static SpecialEvent getSpecialEvent()
    {
        final MesseLeipzigApp app = MesseLeipzigApp.getInstance();
        final String apiFairId = app.getFairConfiguration().getApiFairId();

        event = new SpecialEvent( app.getString( R.string.web_site_imprint ),
                          app.getString( R.string.Imprint_Menu_Item_Name ),
                          "file:///android_asset/" + apiFairId );

        return event;
    }

    public ImprintFragment()
    {
        super( getSpecialEvent() );
    }

    @Override
    protected void setupActionBar( View contentView, boolean drawer )
    {
        // The drawer flag is forced to false whatever the caller passes.
        super.setupActionBar(contentView, false);
    }
}
