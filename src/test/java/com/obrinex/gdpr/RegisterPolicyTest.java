/*
 * Checks the "custom" policy with the register flag set under an Italian default locale. The
 * register policy is required and has its text. showRegisterPolicyContent opens the register
 * screen with the okay button hidden. Agreeing there accepts only the register policy, and the
 * base policy stays unaccepted.
 */
package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.activity.GDPRRegisterActivity;
import com.obrinex.stubserver.StubServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterPolicyTest {
    @Test
    public void registerPolicyShowsOnRequestAndAgreeAcceptsIt() throws Exception {
        StubServer server = TestSupport.server();
        Locale.setDefault(Locale.ITALY);
        TestSupport.start(appJson("custom", true, server));
        GDPRManager manager = new GDPRManager();
        await("policy ready", manager::isPolicyReady);
        assertTrue(manager.isRegisterPolicyRequired());
        // The register text is checked before the screen opens, so it comes from the loaded policy
        // and not from the activity.
        assertEquals("To register, accept the terms of use.", manager.getRegisterText());

        manager.showRegisterPolicyContent();
        Intent shown = TestSupport.awaitStarted();
        assertEquals(GDPRRegisterActivity.class.getName(), shown.getComponent().getClassName());
        GDPRRegisterActivity screen = Robolectric.buildActivity(GDPRRegisterActivity.class, shown).setup().get();
        // On this screen only agree is offered; the okay button is not visible.
        assertFalse(screen.findViewById(R.id.policy_okay_button).isShown());
        screen.findViewById(R.id.policy_agree_button).performClick();
        assertTrue(manager.isRegisterPolicyAccepted());
        // Register acceptance must not spill over into base acceptance.
        assertFalse(manager.isBasePolicyAccepted());
        server.stop();
    }
}
