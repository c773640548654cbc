/*
 * Checks the settings screen on phone and tablet and its two destructive actions. openSettings
 * starts the server and the app and opens Settings from the drawer.
 * assertVersionsSwitchesAndLicences compares the version texts with the app's own values, flips
 * both switches, reads them back from the settings manager and from the reopened screen, then
 * follows the licences entry. The clear-cache and reset tests press the dialog's positive button
 * through confirm and count files with the recursive countFiles. The reset test then restarts the
 * app from the intent the reset launched and picks another fair.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.ui.DashboardActivity;
import com.misalia.messe.ui.SettingsFragment;
import com.misalia.messe.ui.SplashActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Settings: version and content date, stored switches, clear cache, reset app, licences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @After
    public void stopServer() {
        // Stops the server started by openSettings, even when the test failed.
        AppDriver.stopServer();
    }

    /**
     * shots is handed to AppDriver.shot as the screenshot series name; the action tests pass null.
     */
    private static Activity openSettings(String shots) throws Exception {
        AppDriver.startServer();
        Activity dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Settings_Menu_Item_Name));
        AppDriver.shot(dashboard, shots, "settings");
        return dashboard;
    }

    @Test
    public void phoneShowsTheVersionsStoresTheSwitchesAndOpensTheLicences() throws Exception {
        assertVersionsSwitchesAndLicences(openSettings("settings-phone"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheVersionsStoresTheSwitchesAndOpensTheLicences() throws Exception {
        assertVersionsSwitchesAndLicences(openSettings("settings-tablet"));
    }

    private static void assertVersionsSwitchesAndLicences(Activity dashboard) {
        MesseLeipzigApp app = MesseLeipzigApp.getInstance();
        // The build version shown must equal the app's version name.
        assertEquals(MesseLeipzigApp.getVersionName(), text(dashboard, R.id.buildVersionText));
        // The content date is the catalogue version read as milliseconds and formatted as a short
        // date in the default locale, the same way the screen must show it.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(app.getDatabaseManager().getCatalogueVersion())),
                text(dashboard, R.id.contentVersionText));

        ((ToggleButton) dashboard.findViewById(R.id.toggleButton1)).performClick();
        ((ToggleButton) dashboard.findViewById(R.id.toggleButton2)).performClick();
        // Each read uses the opposite of the expected value as its default, so the asserts fail if
        // nothing was stored: tracking, default true, must read false, and auto skip, default
        // false, must read true.
        assertFalse(app.getSettingsManager().getBooleanValue(SettingsFragment.PRIVACY_ENABLE_TRACKING, true));
        assertTrue(app.getSettingsManager().getBooleanValue(SettingsFragment.ADS_ENABLE_AUTO_SKIP, false));
        // The stored choice is what the screen shows when it is opened again.
        AppDriver.openDrawerItem(dashboard, dashboard.getString(R.string.Settings_Menu_Item_Name));
        // Reopening Settings shows the first switch off, as it was stored.
        assertFalse(((ToggleButton) dashboard.findViewById(R.id.toggleButton1)).isChecked());

        dashboard.findViewById(R.id.license).performClick();
        // The licences entry starts the OSS licences activity, seen as the next started activity.
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearCacheEmptiesTheHttpAndImageCaches() throws Exception {
        Activity dashboard = openSettings(null);
        File cache = dashboard.getCacheDir();
        // The cache must hold files before clearing, otherwise the 0 below would prove nothing.
        assertTrue(countFiles(cache) > 0);
        dashboard.findViewById(R.id.clearCacheButton).performClick();
        confirm();
        // Files in subdirectories count too, so the image and HTTP caches must both be emptied.
        assertEquals(0, countFiles(cache));
    }

    @Test
    public void resetAppDeletesTheDataAndStartsTheFairChoiceAgain() throws Exception {
        Activity dashboard = openSettings(null);
        // The cache directory's parent is the app's data directory, which also holds the databases
        // directory.
        File dataDir = dashboard.getCacheDir().getParentFile();
        assertTrue(countFiles(new File(dataDir, "databases")) > 0);
        dashboard.findViewById(R.id.resetButton).performClick();
        confirm();
        // The whole data directory, not just the databases, must hold no file after the reset.
        assertEquals(0, countFiles(dataDir));

        // The reset launches the splash screen so a fair can be chosen again.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Starting from that intent with a different fair title must again reach the dashboard,
        // now on the newly chosen fair.
        assertTrue(AppDriver.start(restart, "Services Fair 2027", true, null) instanceof DashboardActivity);
        assertEquals("Services Fair 2027", MesseLeipzigApp.getInstance().getFairConfiguration().getTitle());
    }

    private static void confirm() {
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the confirmed action time to finish before files are counted.
        AppDriver.run(500);
    }

    private static String text(Activity activity, int id) {
        // Returns the view's current text as a plain String for comparing.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int countFiles(File dir) {
        // Counts regular files recursively, so a directory adds only its contents and an empty
        // directory adds 0; a directory holding a.txt and sub/b.txt gives 2.
        int count = 0;
        // listFiles returns null for a path that is not a readable directory, such as a missing
        // databases folder.
        File[] files = dir.listFiles();
        // A null listing is read as an empty array, so a missing directory counts 0 instead of
        // throwing.
        for (File file : files != null ? files : new File[0]) {
            count += file.isDirectory() ? countFiles(file) : 1;
        }
        return count;
    }
}
