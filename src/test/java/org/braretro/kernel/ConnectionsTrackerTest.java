package org.braretro.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the tracker that picks the effective boxes; no broker is needed.
 */
public class ConnectionsTrackerTest {

    private static final String FAV = "127.0.0.1-5672";
    private static final String OTHER = "127.0.0.2-5672";
    private static final String THIRD = "127.0.0.3-5672";
    private ConnectionsTracker tracker;

    @Before
    public void newTracker() throws Exception {
        SingletonInitializer.initAll();
        String boxes = new String(Files.readAllBytes(Paths.get("conf/mbdPublishBoxes.json")), "UTF-8");
        // Arguments are favorite publish, favorite consume, publish boxes and consume boxes; one
        // JSON serves both sides.
        tracker = new ConnectionsTracker(PCacheAccessor.getDefault().init(FAV, FAV, boxes, boxes));
    }

    @Test
    public void firstPublishConnectionIsEffectiveUntilTheFavoriteArrives() {
        // A later non-favorite leaves the first effective box in place, the favorite replaces it,
        // and the displaced boxes stay available.
        tracker.publishConnectionIsAvailable(OTHER);
        assertEquals(OTHER, tracker.getEffectivePublishBox());
        tracker.publishConnectionIsAvailable(THIRD);
        assertEquals(OTHER, tracker.getEffectivePublishBox());
        tracker.publishConnectionIsAvailable(FAV);
        assertEquals(FAV, tracker.getEffectivePublishBox());
        assertTrue(tracker.isPublishConnectionAvailable(THIRD));
    }

    @Test
    public void deadEffectivePublishConnectionIsReplacedByAnAvailableOne() {
        // With FAV and OTHER up, FAV is effective and stays so when OTHER dies; with OTHER back
        // and FAV dead, OTHER takes over; with both dead the effective box is null.
        tracker.publishConnectionIsAvailable(FAV);
        tracker.publishConnectionIsAvailable(OTHER);
        tracker.publishConnectionIsDead(OTHER);
        assertEquals(FAV, tracker.getEffectivePublishBox());
        tracker.publishConnectionIsAvailable(OTHER);
        tracker.publishConnectionIsDead(FAV);
        assertEquals(OTHER, tracker.getEffectivePublishBox());
        assertFalse(tracker.isPublishConnectionAvailable(FAV));
        tracker.publishConnectionIsDead(OTHER);
        assertNull(tracker.getEffectivePublishBox());
    }

    @Test
    public void consumeConnectionsTellHowToResubscribe() {
        // The string tells how to handle the subscriptions: the first connection re-subscribes
        // without cancelling, a non-favorite after it changes nothing, and the favorite
        // re-subscribes after cancelling.
        assertEquals("reSubscribeAll-dontCancelThem", tracker.consumeConnectionIsAvailable(OTHER));
        assertEquals("dontReSubscribe", tracker.consumeConnectionIsAvailable(THIRD));
        assertEquals(OTHER, tracker.getEffectiveConsumeBox());
        assertEquals("reSubscribeAll-cancelThem", tracker.consumeConnectionIsAvailable(FAV));
        assertEquals(FAV, tracker.getEffectiveConsumeBox());
    }

    @Test
    public void deadConsumeConnectionChangesTheEffectiveOnlyWhenAnotherRemains() {
        // Here consumeConnectionIsDead returns true only when the effective box dies and another
        // connection can replace it; a non-effective connection or the last one dying gives false.
        tracker.consumeConnectionIsAvailable(FAV);
        tracker.consumeConnectionIsAvailable(OTHER);
        assertFalse(tracker.consumeConnectionIsDead(OTHER));
        assertEquals(FAV, tracker.getEffectiveConsumeBox());
        tracker.consumeConnectionIsAvailable(OTHER);
        assertTrue(tracker.consumeConnectionIsDead(FAV));
        assertEquals(OTHER, tracker.getEffectiveConsumeBox());
        assertFalse(tracker.consumeConnectionIsDead(OTHER));
        assertNull(tracker.getEffectiveConsumeBox());
        assertFalse(tracker.isConsumeConnectionAvailable(OTHER));
    }
}
