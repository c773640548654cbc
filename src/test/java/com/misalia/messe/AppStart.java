package com.misalia.messe;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server, then the app in Robolectric from MesseLeipzigApp and the
 * launcher SplashActivity to the dashboard, on a phone and on a tablet. Each screen it reaches is
 * saved under target/screens/ and named on the console. Run by name only: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stop() {
        AppDriver.stopServer();
    }

    @Test
    public void phone() {
        Activity dashboard = AppDriver.start(null, null, true, "phone");
        assertNotNull("the splash stopped before the dashboard", dashboard);
        AppDriver.shot(dashboard, "phone", "dashboard");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() {
        Activity dashboard = AppDriver.start(null, null, true, "tablet");
        assertNotNull("the splash stopped before the dashboard", dashboard);
        AppDriver.shot(dashboard, "tablet", "dashboard");
    }
}
