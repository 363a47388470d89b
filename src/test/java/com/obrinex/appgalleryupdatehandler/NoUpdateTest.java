/*
 * Checks that with the base policy already accepted and a store version of 1, starting the SDK
 * shows no dialog at all.
 */
package com.obrinex.appgalleryupdatehandler;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.preference.GDPRPreference;
import com.obrinex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoUpdateTest {
    @Test
    public void installedVersionAsNewAsTheStoresShowsNoDialog() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.storeLatestVersion(1);
        // Acceptance is stored before the start, so the update check is not held back waiting for
        // it.
        new GDPRPreference(RuntimeEnvironment.getApplication()).setBasePolicyAcceptStatus();
        TestSupport.start(appJson("default", false, server));

        // One idle runs what the start queued on the main thread; an absence cannot be awaited, so
        // only this single pass is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        server.stop();
    }
}
