/*
 * Checks that an accepted base policy and a store version of 2 lead to a showing alert dialog
 * whose message names the store version and the package.
 */
package com.obrinex.appgalleryupdatehandler;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.preference.GDPRPreference;
import com.obrinex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateWhenAcceptedTest {
    @Test
    public void acceptedPolicyAndNewerVersionShowTheUpdateDialog() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.storeLatestVersion(2);
        // Acceptance is stored before the start, so the check runs right at start instead of
        // waiting for a later acceptance.
        new GDPRPreference(RuntimeEnvironment.getApplication()).setBasePolicyAcceptStatus();
        TestSupport.start(appJson("default", false, server));

        TestSupport.await("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // For a stored version of 2 the message reads "Version 2 of com.obrinex.sdk is in the
        // store.", taking the number from the catalog line that storeLatestVersion wrote.
        assertEquals("Version 2 of com.obrinex.sdk is in the store.",
                shadowOf(dialog).getMessage().toString());
        server.stop();
    }
}
