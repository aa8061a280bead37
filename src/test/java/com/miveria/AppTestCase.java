package com.miveria;

import android.os.Looper;

import com.miveria.models.SecureCallContext;
import com.miveria.server.SignallingServer;
import com.miveria.utilities.SCDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stand-in signalling server for the test JVM, the app pointed at it
 * through securecall.host / securecall.port, and the app's process-wide singletons dropped between
 * tests (Robolectric makes a new Application for each test, the singletons would keep the old one).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static SignallingServer server;

    @Before
    public void startServer() throws Exception {
        // A securecall.port given to the test JVM (the start command) names a server already running.
        if (server == null && (System.getProperty("securecall.port") == null || Boolean.getBoolean("securecall.ownServer"))) {
            // The server sits in a static field, so it is started once and shared by every later
            // test that sees it.
            server = new SignallingServer(0, 0).start();
            // With server null again, this tells a port set below apart from one given at start;
            // without it, the port set below would read as an outside server.
            System.setProperty("securecall.ownServer", "true");
        }
        if (server != null) {
            System.setProperty("securecall.host", "127.0.0.1");
            System.setProperty("securecall.port", String.valueOf(server.getPort()));
        }
        resetSingletons();
    }

    @After
    public void dropApp() throws Exception {
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        // The old context is disconnected before it is dropped, so its connection does not stay
        // open into the next test.
        SecureCallContext context = (SecureCallContext) staticField(SecureCallContext.class, "_instance").get(null);
        if (context != null) {
            context.disconnect();
        }
        staticField(SecureCallContext.class, "_instance").set(null, null);
        staticField(SecureCallSettings.class, "_instance").set(null, null);
        staticField(SCDbHelper.class, "_instance").set(null, null);
        // The last test's activity and foreground state belong to its application.
        staticField(BaseApplication.class, "_lastActivity").set(null, null);
        staticField(BaseApplication.class, "_isAppOnForeground").set(null, false);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds (the first test of a JVM loads much). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is thirty seconds (30000 ms) from now and is checked only after the
        // condition has failed.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Posted main-thread work runs before each check; the condition is never called
            // without idling first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which is the only way out besides the condition holding.
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
