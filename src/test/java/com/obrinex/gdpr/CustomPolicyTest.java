package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.stubserver.StubServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertNull("not shown by itself", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(manager.isBasePolicyRequired());

        manager.showPolicyContent();
        assertEquals(GDPRBaseActivity.class.getName(), TestSupport.awaitStarted().getComponent().getClassName());
        manager.acceptBasePolicy();
        assertTrue(manager.isBasePolicyAccepted());
        assertFalse(manager.isBasePolicyRequired());
        server.stop();
    }
}
