/*
 * Helpers that the tests share. appJson builds the settings object with every URL aimed at one
 * StubServer's port, and storeLatestVersion writes a one-line catalog and points AppUpdateClient's
 * system property at it. start drives a Robolectric activity with Obrinex.init between create and
 * start. await polls a condition while draining the main looper, and awaitStarted and the Events
 * helper build on it. recorder turns PolicyListener callbacks into strings in a list the caller
 * supplies.
 */
package com.obrinex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.jos.AppUpdateClient;
import com.obrinex.gdpr.PolicyListener;
import com.obrinex.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the app json, the start from an activity, waiting. */
public final class TestSupport {
    private TestSupport() {}

    /** The app's settings, with the stand-in server's urls. */
    public static JSONObject appJson(String gdprSupport, boolean authGdpr, StubServer server) throws JSONException {
        // Both /policy and /metrics use the same host and port, so one server answers both; the
        // nested config values are the ones EventRecordingTest expects to find copied into stored
        // events.
        return new JSONObject()
                .put("gdpr_support", gdprSupport)
                .put("auth_gdpr", authGdpr)
                .put("gdpr_url", "http://127.0.0.1:" + server.port() + "/policy")
                .put("bemetrics_url", "http://127.0.0.1:" + server.port() + "/metrics")
                .put("platform", "android")
                .put("inner_id", "inner-7")
                .put("library", "sdk-test")
                .put("config", new JSONObject().put("config_group_id", "group-a")
                        .put("config_provider_versions", new JSONObject().put("acs", 3)));
    }

    /** Puts the app's latest version in the stand-in store's catalog. */
    public static void storeLatestVersion(int versionCode) throws IOException {
        // For example, storeLatestVersion(2) writes the line com.obrinex.sdk=2; the temp file is
        // removed when the JVM exits.
        File catalog = File.createTempFile("catalog", ".properties");
        catalog.deleteOnExit();
        Files.writeString(catalog.toPath(), "com.obrinex.sdk=" + versionCode + "\n");
        // A system property is JVM-wide, so the path stays set for later starts in the same JVM
        // until another call replaces it.
        System.setProperty(AppUpdateClient.CATALOG_PROPERTY, catalog.getPath());
    }

    public static StubServer server() throws IOException {
        // Port 0 instead of a fixed number; appJson reads back the port actually taken through
        // port().
        return new StubServer(0);
    }

    /** The app's first activity calls the start from its onCreate, then resumes. */
    public static ActivityController<Activity> start(JSONObject appJson) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Called after create and before start and resume, the order an activity calling init from
        // its onCreate would follow.
        Obrinex.init(controller.get(), appJson);
        return controller.start().resume();
    }

    /** Waits up to 10 s, running the main looper's tasks meanwhile. */
    public static void await(String what, BooleanSupplier condition) {
        // Wall-clock deadline; at 20 ms per round the condition is checked at most about 500
        // times.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before this assertion, so a condition that is already true
            // returns without idling the looper at all.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks posted to Robolectric's main looper; without it, work the SDK posts
            // to the main thread would not run while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the SDK started. */
    public static Intent awaitStarted() {
        // peek leaves the intent queued so the await can poll; getNext then removes it, so a later
        // call sees the following start.
        await("an activity start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A listener that notes each call as "ready", "error base", "shown", "revoked base", "accepted base". */
    public static PolicyListener recorder(List<String> heard) {
        // Callbacks may come from threads other than the caller's, which is why ExampleRun hands
        // in a CopyOnWriteArrayList.
        return new PolicyListener() {
            @Override
            public void onPolicyReady() {
                heard.add("ready");
            }

            @Override
            public void onPolicyError(String error) {
                heard.add("error " + error);
            }

            @Override
            public void onPolicyShown() {
                heard.add("shown");
            }

            @Override
            public void onPolicyRevoked(String id) {
                heard.add("revoked " + id);
            }

            @Override
            public void onPolicyAccepted(String id) {
                heard.add("accepted " + id);
            }
        };
    }
}
