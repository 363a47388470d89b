/*
 * Checks the "custom" base policy under a French default locale: it becomes ready and required but
 * opens no screen by itself. The screen opens only once showPolicyContent is called. Disagreeing
 * closes it, tells listeners "shown" then "revoked base", and leaves the policy unaccepted. A
 * later acceptBasePolicy call makes it accepted and no longer required.
 */
package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.stubserver.StubServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomPolicyTest {
    @Test
    public void customSupportShowsThePolicyWhenTheAppAsks() throws Exception {
        StubServer server = TestSupport.server();
        Locale.setDefault(Locale.FRANCE);
        TestSupport.start(appJson("custom", false, server));
        GDPRManager manager = new GDPRManager();
        await("policy ready", manager::isPolicyReady);
        // Checked only after readiness, so a screen that started on its own during loading would
        // show up here as a non-null intent.
        assertNull("not shown by itself", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(manager.isBasePolicyRequired());

        // A thread-safe list, as the recorder may be called from a thread other than the test's.
        List<String> heard = new CopyOnWriteArrayList<>();
        manager.addPolicyListener(TestSupport.recorder(heard));
        manager.showPolicyContent();
        Intent shown = TestSupport.awaitStarted();
        assertEquals(GDPRBaseActivity.class.getName(), shown.getComponent().getClassName());
        // Builds the activity from the intent that was captured, so the screen runs with the
        // extras the manager put in.
        GDPRBaseActivity screen = Robolectric.buildActivity(GDPRBaseActivity.class, shown).setup().get();
        screen.findViewById(R.id.policy_disagree_button).performClick();
        assertTrue(screen.isFinishing());
        // No "ready" is heard, because the listener was added after the policy was already ready.
        assertEquals(List.of("shown", "revoked base"), heard);
        assertFalse(manager.isBasePolicyAccepted());

        // Accepting through the API after a revoke flips both flags: accepted becomes true and
        // required becomes false.
        manager.acceptBasePolicy();
        assertTrue(manager.isBasePolicyAccepted());
        assertFalse(manager.isBasePolicyRequired());
        server.stop();
    }
}
