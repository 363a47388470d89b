/*
 * Starts the SDK from a Robolectric activity against a local StubServer, with a store version of 2
 * and the Canada locale. It then checks that both activity subjects hold that activity, that the
 * update dialog appears and that an app_start_sys event lands in the SDK's SQLite database.
 */
package com.obrinex;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.stubserver.StubServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ObrinexTest {
    @Test
    public void startFromAnActivityCreatesAndJoinsTheModules() throws Exception {
        StubServer server = TestSupport.server();
        // A store version of 2 gives the update check something to offer, so the dialog awaited
        // below can appear.
        TestSupport.storeLatestVersion(2);
        Locale.setDefault(Locale.CANADA);

        Activity activity = TestSupport.start(appJson("default", false, server)).get();
        assertSame("handed the calling activity", activity, ActivityCallback.onCreated.getValue());
        assertSame("follows the activities", activity, ActivityCallback.onResumed.getValue());
        // GDPR finds the base policy not required, which starts the update check
        TestSupport.await("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        // BeMetrics stores the open event
        TestSupport.await("the open event", () -> {
            // Polls the database file by name; LIKE with the surrounding % signs matches any row
            // whose JSON text contains app_start_sys, and try-with-resources closes the cursor on
            // every poll.
            try (Cursor events = RuntimeEnvironment.getApplication().openOrCreateDatabase("BeMetrics.db", 0, null)
                    .rawQuery("SELECT data FROM events WHERE data LIKE ?", new String[]{"%app_start_sys%"})) {
                return events.getCount() > 0;
            }
        });
        server.stop();
    }
}
