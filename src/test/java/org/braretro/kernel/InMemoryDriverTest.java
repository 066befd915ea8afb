/*
 * Runs each messaging pattern of the driver against a live broker: broadcast, single push,
 * alternate exchanges, round-robin work queues with automatic and manual acks, routing by keys and
 * by topics, and the argument checks with their error codes. Most tests share one driver built
 * once, and names get a time suffix so each test works on fresh exchanges and queues. Pushes
 * deliver into a LinkedBlockingQueue that is read with timeouts, so a missing message gives null
 * instead of hanging the test.
 */
package org.braretro.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.pojos.MessageBean;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a driver built from in-memory data, with no general properties file (no TTLs),
 * against the broker on 127.0.0.1:5672.
 */
public class InMemoryDriverTest {

    private static final String FAV = "127.0.0.1-5672";
    private static MessageBusDriver driver;

    @BeforeClass
    public static void buildDriver() throws Exception {
        // Built once for the class; the manual-ack test makes its own driver with newDriver.
        driver = newDriver();
    }

    private static MessageBusDriver newDriver() throws Exception {
        String boxes = new String(Files.readAllBytes(Paths.get("conf/mbdPublishBoxes.json")), "UTF-8");
        return new MessageBusDriver(FAV, FAV, boxes, boxes);
    }

    private static String unique(String prefix) {
        return prefix + "." + System.nanoTime();
    }

    /**
     * Gives the body as UTF-8 text, or null when nothing arrives within the timeout, so absence
     * can be asserted with assertNull.
     */
    private static String next(LinkedBlockingQueue<MessageBean> results, long millis) throws Exception {
        MessageBean message = results.poll(millis, TimeUnit.MILLISECONDS);
        return message == null ? null : new String(message.getBody(), "UTF-8");
    }

    /**
     * Wraps the items in a new, mutable ArrayList to pass as routing keys.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    @Test
    public void broadcastReachesRunningPushesUntilStopped() throws Exception {
        BrCastNonDurables broadcast = driver.PubSub().Broadcast().NonDurables();
        String exchange = unique("test.news");
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        String tag = broadcast.startPush(exchange, results);
        // basicSend returns nothing, while extendedSend returns a boolean asserted true; both
        // messages must arrive in sending order.
        broadcast.basicSend(exchange, "one".getBytes("UTF-8"));
        assertTrue(broadcast.extendedSend(exchange, "two".getBytes("UTF-8")));
        assertEquals("one", next(results, 5000));
        assertEquals("two", next(results, 5000));

        broadcast.stopPush(tag);
        // After stopPush, a new message must not reach the results queue within 500 ms.
        broadcast.basicSend(exchange, "three".getBytes("UTF-8"));
        assertNull(next(results, 500));
    }

    @Test
    public void singlePushReturnsOneMessageOrNullOnTimeout() throws Exception {
        final BrCastNonDurables broadcast = driver.PubSub().Broadcast().NonDurables();
        final String exchange = unique("test.single");

        // With nothing sent, singlePush gives up after its 300 ms limit and returns null.
        assertNull(broadcast.singlePush(exchange, 300L));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<byte[]> received = executor.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return broadcast.singlePush(exchange, 10000L);
            }
        });
        // The single push binds its queue when it starts: send until it has taken a message.
        for (int i = 0; i < 100 && !received.isDone(); i++) {
            broadcast.basicSend(exchange, "single".getBytes("UTF-8"));
            Thread.sleep(100);
        }
        // The loop sends for up to about 10 seconds, 100 rounds of 100 ms, matching the 10000 ms
        // limit of the single push; get then waits up to 5 more seconds for the result.
        assertEquals("single", new String(received.get(5, TimeUnit.SECONDS), "UTF-8"));
        executor.shutdown();
    }

    @Test
    public void alternateExchangeIsDefinedOnce() {
        PubSub pubSub = driver.PubSub();
        String master = unique("test.master");
        String alternate = unique("test.alternate");

        // The type is accepted as 'Topic', so its case is not checked strictly; a second
        // definition for the same master fails even with another alternate.
        assertTrue(pubSub.defineAlterExchange(master, alternate, "Topic", "fanout", false, false));
        assertFalse(pubSub.defineAlterExchange(master, unique("test.other"), "topic", "fanout", false, false));
    }

    @Test
    public void alternateExchangeRefusesBadArguments() {
        PubSub pubSub = driver.PubSub();

        // Bad input gives false rather than an exception: an unknown type, a blank master or a
        // null master.
        assertFalse(pubSub.defineAlterExchange(unique("test.m"), unique("test.a"), "nonsense", "fanout", false, false));
        assertFalse(pubSub.defineAlterExchange(" ", unique("test.a"), "direct", "fanout", false, false));
        assertFalse(pubSub.defineAlterExchange(null, unique("test.a"), "direct", "fanout", false, false));
    }

    @Test
    public void workBalanceDeliversWhatWasSentBeforeThePush() throws Exception {
        RRNonDurables work = driver.RoundRobin().WorkBalance().NonDurables();
        String queue = unique("test.jobs");
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        // Both jobs are sent before any push exists, and the push still receives them in order, so
        // the queue holds them until a consumer arrives.
        work.basicSend(queue, "job 1".getBytes("UTF-8"));
        assertTrue(work.extendedSend(queue, "job 2".getBytes("UTF-8")));
        String tag = work.startPush(queue, results);

        assertEquals("job 1", next(results, 5000));
        assertEquals("job 2", next(results, 5000));
        work.stopPush(tag);
    }

    @Test
    public void workBalanceWithManualAckWaitsForEachAck() throws Exception {
        // A fresh driver keeps setAutoAck(false) off the driver the other tests share.
        WorkBalance workBalance = newDriver().RoundRobin().WorkBalance();
        workBalance.setAutoAck(false);
        RRNonDurables work = workBalance.NonDurables();
        String queue = unique("test.acked");
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        work.basicSend(queue, "first".getBytes("UTF-8"));
        work.basicSend(queue, "second".getBytes("UTF-8"));
        String tag = work.startPush(queue, results);

        MessageBean first = results.poll(5, TimeUnit.SECONDS);
        assertEquals("first", new String(first.getBody(), "UTF-8"));
        // Only one unacknowledged message is delivered at a time, so the second waits until the
        // first is acknowledged with its delivery tag.
        assertNull("prefetch 1: nothing more before the ack", results.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(work.ackMessageProcessing(tag, first.getDeliveryTag()));

        MessageBean second = results.poll(5, TimeUnit.SECONDS);
        assertEquals("second", new String(second.getBody(), "UTF-8"));
        assertTrue(work.ackMessageProcessing(tag, second.getDeliveryTag()));
        // An ack with an unknown consumer tag returns false instead of throwing.
        assertFalse(work.ackMessageProcessing("no-such-tag", second.getDeliveryTag()));
        work.stopPush(tag);
    }

    @Test
    public void routingByKeysDeliversOnlyMatchingKeys() throws Exception {
        RouterNonDurables router = driver.Routing().ByKeys().NonDurables();
        String exchange = unique("test.logs");
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        String tag = router.startPush(exchange, list("error", "fatal"), results);
        // Only the exact keys 'error' and 'fatal' are bound, so 'info' is dropped and the other
        // two arrive in order.
        router.basicSend(exchange, "info", "an info".getBytes("UTF-8"));
        router.basicSend(exchange, "error", "an error".getBytes("UTF-8"));
        assertTrue(router.extendedSend(exchange, "fatal", "a fatal".getBytes("UTF-8")));

        assertEquals("an error", next(results, 5000));
        assertEquals("a fatal", next(results, 5000));
        assertNull(next(results, 500));
        router.stopPush(tag);
    }

    @Test
    public void routingByTopicsDeliversOnlyMatchingTopics() throws Exception {
        RouterNonDurables router = driver.Routing().ByTopics().NonDurables();
        String exchange = unique("test.topics");
        LinkedBlockingQueue<MessageBean> results = new LinkedBlockingQueue<MessageBean>();

        // In the topic pattern '*' matches exactly one word: app.db.error matches,
        // app.db.disk.error has two words in that place and app.db.info ends differently, so only
        // one message arrives.
        String tag = router.startPush(exchange, list("app.*.error"), results);
        router.basicSend(exchange, "app.db.info", "db info".getBytes("UTF-8"));
        router.basicSend(exchange, "app.db.disk.error", "disk error".getBytes("UTF-8"));
        router.basicSend(exchange, "app.db.error", "db error".getBytes("UTF-8"));

        assertEquals("db error", next(results, 5000));
        assertNull(next(results, 500));
        router.stopPush(tag);
    }

    /**
     * Runs a call that must throw MessageBusDriverException with the given CODE; a Callable lets
     * void calls and calls with a result share the check, and other exceptions pass through.
     */
    private static void assertRefused(int code, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected error " + code);
        } catch (MessageBusDriverException e) {
            assertEquals(code, e.CODE);
        }
    }

    @Test
    public void sendAndPushArgumentsAreChecked() throws Exception {
        final BrCastNonDurables broadcast = driver.PubSub().Broadcast().NonDurables();
        final RRNonDurables work = driver.RoundRobin().WorkBalance().NonDurables();
        final RouterNonDurables router = driver.Routing().ByKeys().NonDurables();
        final byte[] body = "x".getBytes("UTF-8");

        // 1101 is for a blank, null or empty name (exchange, queue or consumer tag), 1102 for a
        // blank routing key or an empty one inside the key list, 1103 for a null body and 1104 for
        // a null results queue.
        assertRefused(1101, new Callable<Object>() { public Object call() throws Exception { broadcast.basicSend(" ", body); return null; } });
        assertRefused(1101, new Callable<Object>() { public Object call() throws Exception { return work.extendedSend(null, body); } });
        assertRefused(1101, new Callable<Object>() { public Object call() throws Exception { router.stopPush(""); return null; } });
        assertRefused(1102, new Callable<Object>() { public Object call() throws Exception { router.basicSend("test.x", " ", body); return null; } });
        assertRefused(1102, new Callable<Object>() { public Object call() throws Exception { return router.startPush("test.x", list("ok", ""), new LinkedBlockingQueue<MessageBean>()); } });
        assertRefused(1103, new Callable<Object>() { public Object call() throws Exception { broadcast.extendedSend("test.x", null); return null; } });
        assertRefused(1103, new Callable<Object>() { public Object call() throws Exception { work.basicSend("test.x", null); return null; } });
        assertRefused(1104, new Callable<Object>() { public Object call() throws Exception { return broadcast.startPush("test.x", null); } });
        assertRefused(1104, new Callable<Object>() { public Object call() throws Exception { return work.startPush("test.x", null); } });
    }
}
