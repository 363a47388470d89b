/*
 * Sends the events of every block except the current one to the metrics server. send copies the
 * block list and drops the current block. On the io scheduler it reads the stored events of the
 * other blocks, joins them into one JSON array and posts it. The blocks are deleted only on a 2xx
 * answer; on any other answer or failure they stay stored for a later send.
 */
package com.obrinex.bemetrics;

import android.app.Activity;

import com.obrinex.utils.Logger;

import io.reactivex.schedulers.Schedulers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the stored events of the blocks before the current one to the metrics server, and
 * deletes those blocks once the server has taken them.
 */
class OldBlocksSender {
    static final String TAG = "bemetrics-sender";

    private final Activity activity;
    private final String currentBlockId;

    OldBlocksSender(Activity activity, String currentBlockId) {
        this.activity = activity;
        this.currentBlockId = currentBlockId;
    }

    void send(List<String> blockIds) {
        List<String> oldBlocks = new ArrayList<>(blockIds);
        // The caller's list is left unchanged. The block still being written is never sent.
        oldBlocks.remove(currentBlockId);
        // With no old blocks, no request is made.
        if (oldBlocks.isEmpty()) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            try {
                JSONArray events = new JSONArray();
                // Each stored event is a JSON string; one that does not parse aborts the whole
                // send, which is then logged.
                for (String event : BeMetrics.eventsStorage.read(oldBlocks)) {
                    events.put(new JSONObject(event));
                }
                int code = post(events.toString());
                Logger.d(TAG, "old blocks " + oldBlocks + " from " + activity.getLocalClassName() + ": " + code);
                // Integer division keeps only the class of the status: 204 / 100 = 2 counts as
                // success, while 304 / 100 = 3 does not.
                if (code / 100 == 2) {
                    BeMetrics.eventsStorage.delete(oldBlocks);
                }
            } catch (Exception e) {
                Logger.e(TAG, "old blocks not sent: " + e);
            }
        });
    }

    private int post(String body) throws Exception {
        // The target comes from the app json's bemetrics_url. Any failure from here to the
        // response is thrown to send, which logs it.
        URL url = new URL(BeMetrics.appJson.getValue().optString("bemetrics_url"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Disconnects whether or not the write and the read succeed.
            connection.disconnect();
        }
    }
}
