/*
 * Runs a driver built from the conf/ folder through a forced outage: a broadcast push must receive
 * a message, then every broker connection is closed from outside, and the push must receive again
 * once the driver has recovered.
 */
package org.braretro.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.pojos.MessageBean;
import org.junit.Test;

/**
 * A driver built from conf/ (watchers every 2 seconds), against the broker on 127.0.0.1:5672.
 */
public class ConfFolderDriverTest {

    @Test
    public void watchersReopenClosedConnectionsAndResubscribePushes() throws Exception {
        BrCastNonDurables broadcast = new MessageBusDriver("conf/").PubSub().Broadcast().NonDurables();
        String exchange = "test.watched." + System.nanoTime();
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        broadcast.startPush(exchange, results);
        broadcast.basicSend(exchange, "before".getBytes("UTF-8"));
        assertEquals("before", new String(results.poll(5, TimeUnit.SECONDS).getBody(), "UTF-8"));

        // Needs rabbitmqctl on the PATH, working on the same broker; inheritIO sends its output to
        // the test log, and exit code 0 is asserted.
        Process close = new ProcessBuilder("rabbitmqctl", "close_all_connections", "closed by the test").inheritIO().start();
        assertEquals(0, close.waitFor());

        // Sends fail while the connections are down; the watchers reopen them and re-subscribe the push.
        MessageBean received = null;
        // Up to 60 rounds of a send and a 500 ms poll give recovery about 30 seconds; the boolean
        // from extendedSend is ignored, so failed sends do not stop the loop.
        for (int i = 0; i < 60 && received == null; i++) {
            broadcast.extendedSend(exchange, "after".getBytes("UTF-8"));
            received = results.poll(500, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the push received nothing after the connections were closed", received);
        assertEquals("after", new String(received.getBody(), "UTF-8"));
    }
}
