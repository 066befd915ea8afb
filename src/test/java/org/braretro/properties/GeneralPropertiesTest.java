/*
 * Reads the general properties through the driver and checks each value, then checks that messages
 * older than the default per-message TTL are not delivered. The driver must be built before the
 * reader singleton is fetched.
 */
package org.braretro.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.kernel.MessageBusDriver;
import org.braretro.kernel.RRNonDurables;
import org.braretro.pojos.MessageBean;
import org.junit.Test;

/**
 * The general properties of src/test/resources/general/, read once in this JVM.
 */
public class GeneralPropertiesTest {

    private static final String GENERAL = "src/test/resources/general/";

    @Test
    public void valuesAreReadAndBadOrMissingOnesFallBackToDefaults() throws Exception {
        // Building the driver with the general directory loads the values that the reader then
        // returns.
        new MessageBusDriver("conf/", "conf/", GENERAL);
        GeneralPropertiesReader reader = GeneralPropertiesReader.getInstance();

        assertEquals("127.0.0.1-5672", reader.getFavoritePublishBox());
        assertEquals("127.0.0.1-5672", reader.getFavoriteConsumeBox());
        assertEquals(47000, reader.getConnectionThreadsInitialDelay());
        assertEquals(1500, reader.getConnectionThreadsExecutionLapse());
        assertEquals(10, reader.getConnectionThreadsPoolSize());
        assertEquals(300, reader.getDefaultPerMessageTTL());
        assertEquals(-1, reader.getDefaultPerQueueMessageTTL());
        assertEquals(-1, reader.getDefaultQueueTTL());
    }

    @Test
    public void perMessageTtlExpiresUnconsumedMessages() throws Exception {
        RRNonDurables work = new MessageBusDriver("conf/", "conf/", GENERAL).RoundRobin().WorkBalance().NonDurables();
        // A nanoTime suffix gives each run its own queue, so messages left over from earlier runs
        // are not consumed.
        String queue = "test.ttl." + System.nanoTime();
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        work.basicSend(queue, "expired".getBytes("UTF-8"));
        // One second is longer than the 300 ms default per-message TTL asserted above, so the test
        // expects the first message to expire before the push starts.
        Thread.sleep(1000);
        work.basicSend(queue, "fresh".getBytes("UTF-8"));
        work.startPush(queue, results);

        // The first delivery, within 5 s, must be the fresh message, and no second message may
        // arrive within the next 500 ms.
        assertEquals("fresh", new String(results.poll(5, TimeUnit.SECONDS).getBody(), "UTF-8"));
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }
}
