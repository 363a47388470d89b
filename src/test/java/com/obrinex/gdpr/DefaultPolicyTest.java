/*
 * Checks the "default" base policy under a German default locale. The policy screen opens by
 * itself after the first activity starts. Its text link loads the privacy URL in the web view, and
 * back returns to the text. Agreeing closes the screen and records acceptance. That acceptance
 * survives a new init and a fresh manager.
 */
package com.obrinex.gdpr;

import static com.obrinex.TestSupport.appJson;
import static com.obrinex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.stubserver.StubServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultPolicyTest {
    @Test
    public void euPolicyShowsOnFirstActivityAndAgreeIsStored() throws Exception {
        StubServer server = TestSupport.server();
        Locale.setDefault(Locale.GERMANY);
        GDPRManager manager = new GDPRManager();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Registered before start, so the "ready" event is caught and becomes the first entry in
        // the expected list.
        manager.addPolicyListener(TestSupport.recorder(heard));
        JSONObject json = appJson("default", false, server);
        Activity first = TestSupport.start(json).get();

        // The app makes no call to showPolicyContent here, so this intent comes from the automatic
        // start for this policy type.
        Intent shown = TestSupport.awaitStarted();
        assertEquals(GDPRBaseActivity.class.getName(), shown.getComponent().getClassName());
        GDPRBaseActivity screen = Robolectric.buildActivity(GDPRBaseActivity.class, shown).setup().get();
        assertEquals("Privacy policy", screen.getTitle().toString());
        TextView text = screen.findViewById(R.id.gdpr_activity_text);
        assertEquals("We keep your data safe. Read our privacy policy before you go on.", text.getText().toString());

        // the key link opens the privacy url in the web view, back returns to the text
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span in the text is taken as the privacy link. Its click swaps the
        // text for the web view.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        WebView web = screen.findViewById(R.id.gdpr_webview);
        assertEquals("http://127.0.0.1/privacy.html", shadowOf(web).getLastLoadedUrl());
        // Back must restore the text view, which the assertion below checks.
        screen.findViewById(R.id.back_policy_button).performClick();
        assertTrue(text.isShown());

        Button agree = screen.findViewById(R.id.policy_agree_button);
        assertEquals("I agree", agree.getText().toString());
        agree.performClick();
        assertTrue(screen.isFinishing());
        assertTrue(manager.isBasePolicyAccepted());
        // The events arrive in the order ready, then shown, then accepted base.
        assertEquals(List.of("ready", "shown", "accepted base"), heard);
        assertEquals("http://127.0.0.1/privacy.html", manager.getPrivacyUrl());
        assertEquals("http://127.0.0.1/eula.html", manager.getEulaUrl());
        assertEquals("http://127.0.0.1/tos.html", manager.getTosUrl());

        // Runs init again with the same JSON to act as a restart. The new manager must read the
        // stored acceptance, not hold it in memory.
        GDPRManager.init(first, json);
        assertTrue("accepted after a restart", new GDPRManager().isBasePolicyAccepted());
        server.stop();
    }
}
