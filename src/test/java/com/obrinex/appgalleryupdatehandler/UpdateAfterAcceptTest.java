/*
 * Checks, under the German locale and custom policy support, that the update check waits until the
 * base policy is accepted and that accepting twice still yields a single dialog.
 */
package com.obrinex.appgalleryupdatehandler;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.stubserver.StubServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateAfterAcceptTest {
    @Test
    public void checkWaitsForTheBasePolicyThenRunsOnce() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.storeLatestVersion(5);
        Locale.setDefault(Locale.GERMANY);
        TestSupport.start(appJson("custom", false, server));
        GDPRManager manager = new GDPRManager();
        // Waits for the policy to load first, so the empty-dialog check below cannot pass merely
        // because nothing has loaded yet.
        TestSupport.await("policy ready", manager::isPolicyReady);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no check before acceptance", ShadowDialog.getShownDialogs().isEmpty());

        manager.acceptBasePolicy();
        TestSupport.await("the update dialog", () -> !ShadowDialog.getShownDialogs().isEmpty());
        // A second acceptance must not run the check again; the size of 1 below shows the dialog
        // was not shown twice.
        manager.acceptBasePolicy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        server.stop();
    }
}
