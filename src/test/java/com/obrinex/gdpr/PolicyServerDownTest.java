/*
 * Checks that a policy request to a stopped server publishes on GDPR_ERROR_RESPONSE. Even then the
 * manager becomes ready, and its default parameters still make the base policy required.
 */
package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertTrue;

import com.obrinex.TestSupport;
import com.obrinex.rxbase.Rx;
import com.obrinex.stubserver.StubServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyServerDownTest {
    @Test
    public void failedRequestPublishesTheErrorAndThePolicyStillGetsReady() throws Exception {
        StubServer server = TestSupport.server();
        // Stopped right after creation, so the port in the app JSON points at nothing that
        // listens. This is also why there is no stop at the end.
        server.stop();
        AtomicBoolean error = new AtomicBoolean();
        // Subscribed before start, so an error published during start-up is not missed.
        Rx.subscribe(GDPRHandler.GDPR_ERROR_RESPONSE).subscribe(map -> error.set(true));
        TestSupport.start(appJson("default", false, server));

        GDPRManager manager = new GDPRManager();
        await("policy ready", manager::isPolicyReady);
        assertTrue(error.get());
        assertTrue("default parameters show on start", manager.isBasePolicyRequired());
    }
}
