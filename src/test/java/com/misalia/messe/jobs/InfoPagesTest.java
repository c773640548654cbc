/*
 * Checks pages built from files bundled for the sample fairs: fair facts, imprint and specials, on
 * phone and tablet layouts, and then a SpecialEvent built from inline JSON. The layout tests share
 * assertSpecialsFactsAndImprint, which opens each drawer entry by its configured title and uses
 * assertPage to inspect the HTML the current screen's WebView was given. The unit test needs no
 * server and covers joining file names to the base URL, reading only assets, dropping untitled
 * sub-specials and the id check in fromJson.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.SpecialEvent;
import com.misalia.messe.ui.SpecialEventDetailsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Specials, fair facts and imprint: pages shipped in assets/demo/ for the sample fairs (api_fair_id "demo"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoPagesTest {

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void phoneShowsTheSpecialsTheFactsAndTheImprint() throws Exception {
        assertSpecialsFactsAndImprint("info-phone");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheSpecialsTheFactsAndTheImprint() throws Exception {
        assertSpecialsFactsAndImprint("info-tablet");
    }

    private static void assertSpecialsFactsAndImprint(String shots) throws Exception {
        AppDriver.startServer();
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        // The drawer titles for facts and specials come from the loaded fair configuration rather
        // than string resources, so they are read after start.
        FairConfiguration config = MesseLeipzigApp.getInstance().getFairConfiguration();

        AppDriver.openDrawerItem(dashboard, config.getMenuTitleFairFacts());
        assertPage(dashboard, "Fair facts");
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Imprint_Menu_Item_Name));
        assertPage(dashboard, "Imprint");

        // Last: on the tablet the specials list then takes the dashboard's pane.
        AppDriver.openDrawerItem(dashboard, config.getMenuTitleSpecials());
        AppDriver.shot(dashboard, shots, "specials");
        ListView specials = (ListView) dashboard.findViewById(R.id.list);
        // The sample data has two specials, and the first must yield an image.
        assertEquals(2, specials.getCount());
        assertTrue(((SpecialEvent) specials.getItemAtPosition(0)).getImage(dashboard) != null);
        specials.performItemClick(null, 0, 0);
        AppDriver.run(1000);
        AppDriver.shot(dashboard, shots, "special");
        // A tap on the first special replaces the screen with its details page, whose HTML has the
        // heading Robot Show.
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof SpecialEventDetailsFragment);
        assertPage(dashboard, "Robot Show");
    }

    /**
     * Passes only when the last HTML loaded with a base URL into the current fragment's webView
     * contains the heading as an h2 element, for example "<h2>Imprint</h2>".
     */
    private static void assertPage(Activity dashboard, String heading) {
        Fragment page = AppDriver.screen((FragmentActivity) dashboard);
        WebView web = (WebView) page.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>" + heading + "</h2>"));
    }

    @Test
    public void aSpecialResolvesItsFilesAgainstTheBaseUrlAndReadsOnlyAssets() throws Exception {
        SpecialEvent special = new SpecialEvent(new JSONObject(
                "{'id':1,'title':'T','image':'special1.png','content_url':'imprint.html',"
                        + "'sub_specials':[{'id':2,'title':'Sub'},{'id':3}]}"), "file:///android_asset/demo");
        assertEquals("file:///android_asset/demo/special1.png", special.getImageUrl());
        // With an asset base URL the content is read from the bundled imprint.html.
        assertTrue(special.getContent(RuntimeEnvironment.getApplication()).contains("<h2>Imprint</h2>"));
        // A sub-special without a title is dropped.
        assertEquals(1, special.getSpecials().size());

        // An http base URL gives null content, as only asset files are read.
        SpecialEvent web = new SpecialEvent(new JSONObject("{'id':1,'title':'T','content_url':'page.html'}"), "http://127.0.0.1");
        assertNull(web.getContent(RuntimeEnvironment.getApplication()));
        // JSON without an id makes fromJson return null instead of a special.
        assertNull(SpecialEvent.fromJson(new JSONObject("{'title':'no id'}"), ""));
    }
}
