/*
 * Checks that when the broker closes the favorite box's consume connection, the manager drops that
 * connection even though re-subscribing a stored push fails, and that the tracker then reports the
 * second box. Singletons are initialised before the cache, and the manager and tracker share that
 * cache. The broken push is stored before the connection is closed, so the loss triggers the
 * failing re-subscription. Reopening a consume connection at the end makes the favorite effective
 * again.
 */
package org.braretro.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import org.braretro.pojos.MessageBean;
import org.braretro.properties.PropertiesCache;
import org.junit.Test;

/**
 * Consume connections of two boxes on the broker, 127.0.0.1 (the favorite) and 127.0.0.2; no general
 * properties file, so the watchers wait 47 s and the test opens connections itself, as they do.
 */
public class ResourcesManagerTest {

    private static final String FAV = "127.0.0.1-5672";

    /**
     * Runs rabbitmqctl to list each connection's pid and host, tab-separated, and closes every
     * connection whose host matches exactly. The listing is read to the end before its exit code
     * is checked.
     */
    private static void closeBrokerConnectionsTo(String host) throws Exception {
        Process list = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "pid", "host").start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(list.getInputStream(), "UTF-8"));
        for (String line; (line = lines.readLine()) != null; ) {
            String[] columns = line.split("\t");
            if (columns.length == 2 && columns[1].equals(host)) {
                new ProcessBuilder("rabbitmqctl", "close_connection", columns[0], "closed by the test").inheritIO().start().waitFor();
            }
        }
        assertEquals(0, list.waitFor());
    }

    @Test
    public void deadConsumeConnectionIsDroppedEvenWhenTheResubscriptionFails() throws Exception {
        String boxes = new String(Files.readAllBytes(Paths.get("src/test/resources/twoBoxes.json")), "UTF-8");
        SingletonInitializer.initAll();
        PropertiesCache cache = PCacheAccessor.getDefault().init(FAV, FAV, boxes, boxes);
        ConnectionsTracker tracker = new ConnectionsTracker(cache);
        ResourcesManager manager = new ResourcesManager(tracker, cache);
        // Before the break, the favorite box is the effective consume box.
        assertEquals(FAV, tracker.getEffectiveConsumeBox());

        // A stored push with neither queue nor exchange: re-subscribing it throws.
        new KernelAuxiliary().fakeAPriorContinuousPush(null, null, "PubSubBroadcast_NonDurableQueue_ContinuousPush",
                new LinkedBlockingQueue<MessageBean>(), "test.broken", manager);
        closeBrokerConnectionsTo("127.0.0.1");

        // Polls up to 50 times at 100 ms, about 5 s, and stops as soon as the connection is gone.
        for (int i = 0; i < 50 && manager.getConsumeConnection(FAV) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the dead consume connection stayed stored", manager.getConsumeConnection(FAV));
        assertEquals("127.0.0.2-5672", tracker.getEffectiveConsumeBox());
        manager.openConsumeConnection("box1");
        assertEquals(FAV, tracker.getEffectiveConsumeBox());
    }
}
