/*
 * Checks that stored event blocks survive while the metrics server cannot be reached, and that
 * they are sent and then deleted once a server listens on that port.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.appJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrinex.TestSupport;
import com.obrinex.gdpr.preference.GDPRPreference;
import com.obrinex.rxbase.Rx;
import com.obrinex.stubserver.StubServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSendingTest {
    @Test
    public void oldBlocksStayWhileTheServerIsDownAndGoOnceItTakesThem() throws Exception {
        int metricsPort;
        // Binding port 0 and closing the socket at once yields a loopback port with nothing
        // listening, so the metrics URL points at no server.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            metricsPort = free.getLocalPort();
        }
        // The policy server stays up throughout; only the metrics URL is moved.
        StubServer policyServer = TestSupport.server();
        JSONObject json = appJson("default", false, policyServer)
                .put("bemetrics_url", "http://127.0.0.1:" + metricsPort + "/metrics");
        new GDPRPreference(RuntimeEnvironment.getApplication()).setBasePolicyAcceptStatus();
        TestSupport.start(json);
        Rx.publish("analytic_log_event", "test", "event_name", "first_block", "map", new HashMap<>());
        Events.await("first_block");
        List<String> firstBlocks = BeMetrics.eventsStorage.readBlocksIds();
        assertEquals(1, firstBlocks.size());

        // 16 s is past one 15 s block period, so a send has been tried and has failed.
        Thread.sleep(16_000); // the next block has started; the server is down
        assertTrue(BeMetrics.eventsStorage.readBlocksIds().containsAll(firstBlocks));

        StubServer metricsServer = new StubServer(metricsPort);
        // 16 + 14 = 30 s, two block periods, so the next send reaches the new server.
        Thread.sleep(14_000); // up to the block after
        TestSupport.await("a batch", () -> !metricsServer.batches.isEmpty());
        // Deletion comes after the server has taken the batch, so the first block ids leave the
        // storage only now.
        TestSupport.await("sent blocks deleted", () -> !BeMetrics.eventsStorage.readBlocksIds().containsAll(firstBlocks));
        assertTrue(metricsServer.batches.get(0).contains("\"event_name\":\"first_block\""));
        metricsServer.stop();
        policyServer.stop();
    }
}
