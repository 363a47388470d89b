/*
 * Runs the SDK's flow end to end against a StubServer on ExampleActivity's port and prints each
 * step's result prefixed with [example]. The listener and the bus subscriber are registered first.
 * ExampleActivity then starts the SDK, and the policy activity it launches is built from its
 * intent and agreed to. The update dialog, a logged event and user properties follow, and last it
 * polls for the first batch the server received and prints the event names and the latest ad
 * status.
 */
package com.obrinex.example;

import static com.obrinex.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obrinex.TestSupport;
import com.obrinex.analytics.Analytics;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.gdpr.R;
import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.rxbase.Rx;
import com.obrinex.stubserver.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example: starts the stand-in server, opens ExampleActivity (an app in Germany), agrees to
 * the policy shown, waits for one send and prints what each job gave. Run by the README's start
 * command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(ExampleActivity.SERVER_PORT);
        Locale.setDefault(Locale.GERMANY);
        TestSupport.storeLatestVersion(2);
        // A CopyOnWriteArrayList, because callbacks may add from other threads while this thread
        // prints the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        GDPRManager gdpr = new GDPRManager();
        gdpr.addPolicyListener(TestSupport.recorder(heard));
        List<Object> userProperties = new CopyOnWriteArrayList<>();
        Rx.subscribe("analytic_user_properties").subscribe(event -> userProperties.add(event.get("map")));

        // setup runs create, start and resume, and ExampleActivity.onCreate calls Obrinex.init.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Robolectric only records started activities, so the policy screen is built here from the
        // intent the SDK started.
        GDPRBaseActivity policy = Robolectric.buildActivity(GDPRBaseActivity.class, TestSupport.awaitStarted()).setup().get();
        print("policy flow", "ready " + gdpr.isPolicyReady() + ", base required " + gdpr.isBasePolicyRequired()
                + ", privacy url " + gdpr.getPrivacyUrl());
        print("policy shown", policy.getTitle() + ": " + ((TextView) policy.findViewById(R.id.gdpr_activity_text)).getText());
        policy.findViewById(R.id.policy_agree_button).performClick();
        print("policy accepted", "base " + gdpr.isBasePolicyAccepted());
        print("policy listener heard", heard.toString());

        // The update check runs only after the base policy is accepted, so the dialog is awaited
        // after the click.
        await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        print("update check", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Map<String, Object> properties = new HashMap<>();
        properties.put("score", 120);
        Rx.publish("analytic_log_event", "example", "event_name", "level_complete", "map", properties);
        // append on the absent badges key creates the list [first_win].
        Analytics.getUserProperties().set("plan", "pro").append("badges", "first_win").apply();
        print("user properties published", userProperties.toString());

        print("event sending", "waiting for the next 15 s block");
        // 300 rounds of 100 ms give 30 s, two 15 s block periods; if no batch has arrived by then,
        // get(0) below throws.
        for (int i = 0; i < 300 && server.batches.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // A batch body is a JSON array of event objects.
        JSONArray sent = new JSONArray(server.batches.get(0));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < sent.length(); i++) {
            names.append(sent.getJSONObject(i).getString("event_name")).append(' ');
        }
        print("events recorded and sent", sent.length() + " events: " + names.toString().trim());
        // The last event sent carries the ad status in force when it was recorded.
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        print("ad status in events", "ad_status " + last.get("ad_status") + ", disable_ad " + last.get("disable_ad"));
        server.stop();
    }

    private static void print(String job, String result) {
        System.out.println("[example] " + job + ": " + result);
    }
}
