/*
 * Tests the hall maps on the sample data: the overview of halls, each hall's plan, a booth's
 * popover and the exhibitors behind it. Taps and pixel reads are written in groundplan or plan
 * units and turned into view pixels by tapArea, tapBooth and pixel. The server is started before
 * and stopped after every test, while openHallMap fills the dashboard field unless a test has
 * already started the app to add a favourite.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.FavoriteManager;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.ExhibitorsDetailRootFragment;
import com.misalia.messe.ui.MapHallFragment;
import com.misalia.messe.ui.StandExhibitorFragment;
import com.misalia.messe.ui.tablet.ExhibitorsDetailRootFragmentTablet;
import com.misalia.messe.widget.MapHallView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Hall maps on the sample data: the overview (style.hall_map, halls.json
 * groundplan 676 x 400: Hall 1 at 40,60 and Hall 2 at 376,60, both 260 x 280), the hall plans
 * (halls/*.json, coordinates x scalefactor 15, frame grown by 20 / 60) and the exhibitors of a booth.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {

    /**
     * Null until the app starts; openHallMap starts it only in that case, so a test can start it
     * earlier and change data first.
     */
    private Activity dashboard;

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
    }

    @Test
    public void tappingAHallAndABoothLeadsToTheBoothsExhibitors() {
        openHallMap("maps-phone");
        // Groundplan point (170, 200) lies inside Hall 1, which spans 40..300 across and 60..340
        // down.
        tapArea(170, 200);
        assertEquals("Hall 1", text(R.id.close_SlidingUpPanel));
        // Plan point (25, 20) maps to (25*15+20, 20*15+60) = (395, 360) before scaling, which must
        // hit booth A10.
        tapBooth(25, 20);
        AppDriver.shot(dashboard, "maps-phone", "booth-a10");
        assertEquals("Alpha Machines Ltd", text(R.id.standTitleText));
        assertEquals("A10", text(R.id.standIdText));

        dashboard.findViewById(R.id.switchToBooth).performClick();
        AppDriver.run(1000);
        AppDriver.shot(dashboard, "maps-phone", "stand-exhibitors");
        assertTrue(screen() instanceof StandExhibitorFragment);
        StickyListHeadersListView list = (StickyListHeadersListView) dashboard.findViewById(R.id.list);
        // Two exhibitors share the booth; tapping the second, Gamma, opens its details and makes
        // it the app's current exhibitor.
        assertEquals(2, list.getCount());
        assertEquals("Gamma Tools Co", ((ExhibitorMainData) list.getItemAtPosition(1)).getName());
        list.getWrappedList().performItemClick(null, 1, 0);
        AppDriver.run(1000);
        assertTrue(screen() instanceof ExhibitorsDetailRootFragment);
        assertEquals("Gamma Tools Co", MesseLeipzigApp.getInstance().exhibitor.getName());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletABoothOpensItsExhibitorWhoseStandRowShowsTheStandOnThePlan() {
        openHallMap("maps-tablet");
        // (500, 200) falls in Hall 2, which spans 376..636 across; plan point (65, 20) gives (995,
        // 360) before scaling, booth B20.
        tapArea(500, 200);
        tapBooth(65, 20);
        AppDriver.shot(dashboard, "maps-tablet", "booth-b20");
        dashboard.findViewById(R.id.switchToBooth).performClick();
        AppDriver.run(1000);
        assertTrue(screen() instanceof ExhibitorsDetailRootFragmentTablet);
        assertEquals("Alpha Machines Ltd", MesseLeipzigApp.getInstance().exhibitor.getName());

        // On the tablet the stand row in the exhibitor details leads back to the plan with B20's
        // popover open.
        AppDriver.withText(screen().getView(), "Hall 2 / B20").performClick();
        AppDriver.run(2000);
        AppDriver.shot(dashboard, "maps-tablet", "stand-from-details");
        assertTrue(screen() instanceof MapHallFragment);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.standPopOver).getVisibility());
        assertEquals("B20", text(R.id.standIdText));
    }

    @Test
    public void thePlanShowsLogosAndFavouritesAndOffersHallListZoomAndLegend() {
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        // Beta Services (2) has A20 in Hall 1; Alpha Machines (1) has A10 there.
        FavoriteManager.getInstance().addFavorite(MesseLeipzigApp.getInstance().getDatabaseManager().getExhibitor(2));
        // The favourite is added before the map opens, so the plan is drawn with it in place.
        openHallMap("maps-phone");
        // The legend opens from the options menu item and is read back as the latest popup window
        // Robolectric recorded.
        shadowOf(dashboard).clickMenuItem(R.id.map_explanation);
        PopupWindow legend = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(legend.isShowing());
        assertTrue(legend.getContentView().findViewById(R.id.textLegendFavorite).isShown());
        legend.dismiss();

        ((ListView) dashboard.findViewById(R.id.hallList)).performItemClick(null, 0, 0);
        AppDriver.run(2000);
        AppDriver.shot(dashboard, "maps-phone", "hall1-favourite");
        assertEquals("Hall 1", text(R.id.close_SlidingUpPanel));
        // Two points of Hall 1's plan are compared with two different colours, each within near's
        // tolerance.
        assertTrue(near(0xFFC107, pixel(77, 27)));
        assertTrue(near(0xE0E0E0, pixel(37, 27)));
        // Alpha's logo (img/ex1.png) sits in its booth's placeholder.
        assertTrue(near(0xC03030, pixel(25, 21)));

        MapHallView hall = (MapHallView) dashboard.findViewById(R.id.mapHallView);
        float scale = hall.getScaleFactor();
        // A click on the zoom control must raise the plan's scale factor above its earlier value.
        dashboard.findViewById(R.id.zoomView).performClick();
        AppDriver.run(500);
        assertTrue(hall.getScaleFactor() > scale);
    }

    private void openHallMap(String shots) {
        if (dashboard == null) {
            dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        }
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Hallmap_Menu_Item_Name));
        AppDriver.run(1000);
        AppDriver.shot(dashboard, shots, "area");
    }

    /** Taps the overview at groundplan coordinates. */
    private void tapArea(float x, float y) {
        View area = dashboard.findViewById(R.id.mapAreaView);
        // Turns groundplan units into pixels: a view 1352 pixels wide gives 2, so (170, 200) is
        // tapped at (340, 400).
        float zoom = area.getWidth() / 676f;
        tap(area, x * zoom, y * zoom);
        AppDriver.run(2000);
    }

    /** Taps the hall plan at plan coordinates. */
    private void tapBooth(float x, float y) {
        MapHallView hall = (MapHallView) dashboard.findViewById(R.id.mapHallView);
        // Plan units are multiplied by 15, moved by the frame of 20 and 60, then scaled; pixel
        // uses the same mapping.
        tap(hall, (x * 15 + 20) * hall.getScaleFactor(), (y * 15 + 60) * hall.getScaleFactor());
        AppDriver.run(1000);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, with no move between them, so the view gets a
        // tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The colour the hall plan shows at plan coordinates. */
    private int pixel(float x, float y) {
        MapHallView hall = (MapHallView) dashboard.findViewById(R.id.mapHallView);
        // The whole view is drawn into a new 32-bit bitmap on each call, so the reading reflects
        // the current scale and favourites.
        Bitmap bitmap = Bitmap.createBitmap(hall.getWidth(), hall.getHeight(), Bitmap.Config.ARGB_8888);
        hall.draw(new Canvas(bitmap));
        // The float position is truncated to whole pixels.
        return bitmap.getPixel((int) ((x * 15 + 20) * hall.getScaleFactor()), (int) ((y * 15 + 60) * hall.getScaleFactor()));
    }

    /** The plan is drawn in RGB 565, so colours match to a few steps per channel. */
    private static boolean near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red, and the alpha byte is ignored. A channel
        // off by more than 8 fails, so 0xE0E0E0 matches 0xE3E3E3 but not 0xEAE0E0.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        return AppDriver.screen((FragmentActivity) dashboard);
    }
}
