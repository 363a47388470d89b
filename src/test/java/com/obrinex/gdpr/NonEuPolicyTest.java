/*
 * Checks that under a US default locale the "default" base policy counts as accepted without any
 * screen. The listener hears "accepted base", the policy is not required, and no activity starts.
 */
package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.obrinex.TestSupport;
import com.obrinex.stubserver.StubServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonEuPolicyTest {
    @Test
    public void outsideTheEuTheBasePolicyCountsAsAcceptedWithoutAScreen() throws Exception {
        StubServer server = TestSupport.server();
        Locale.setDefault(Locale.US);
        GDPRManager manager = new GDPRManager();
        List<String> heard = new CopyOnWriteArrayList<>();
        manager.addPolicyListener(TestSupport.recorder(heard));
        TestSupport.start(appJson("default", false, server));

        // Waits for the event itself, since acceptance here comes without user action and the test
        // can tell it happened only this way.
        await("base accepted", () -> heard.contains("accepted base"));
        assertFalse(manager.isBasePolicyRequired());
        // Null means no activity was started, so no policy screen was shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        server.stop();
    }
}
