/*
 * Checks that the SDK's crash handler stores an app_crash_sys event holding the full stack trace
 * and then passes the throwable on to the handler that was installed before the start.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrinex.TestSupport;
import com.obrinex.stubserver.StubServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashEventTest {
    @Test
    public void crashIsStoredWithItsCauseAndPassedOn() throws Exception {
        StubServer server = TestSupport.server();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Installed before the start, so the SDK finds it as the previous default handler and can
        // hand the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.set(throwable));
        TestSupport.start(appJson("default", false, server));

        Throwable crash = new IllegalStateException("outer", cause());
        // The handler is called directly on the test thread instead of throwing, so the test
        // thread survives the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn.get());
        JSONObject event = Events.await("app_crash_sys");
        assertFalse(event.getBoolean("custom"));
        String stacktrace = event.getJSONArray("event_properties").getJSONObject(0).getString("value");
        assertTrue(stacktrace, stacktrace.contains("java.lang.IllegalStateException: outer\n\tat com.obrinex.bemetrics.CrashEventTest"));
        assertTrue(stacktrace, stacktrace.contains("Caused by: java.io.IOException: inner\n\tat com.obrinex.bemetrics.CrashEventTest.cause"));
        // (?s) lets the dot cross newlines; the trace must end with the cause's elided-frames
        // line, such as "... 25 more".
        assertTrue(stacktrace, stacktrace.matches("(?s).*\t\\.\\.\\. \\d+ more\n$"));
        server.stop();
    }

    /**
     * A method of its own, so the cause's top frame is CrashEventTest.cause, which the "Caused by"
     * check matches.
     */
    private static Throwable cause() {
        return new IOException("inner");
    }
}
