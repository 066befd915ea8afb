/*
 * Checks that MessageBusDriver refuses bad boxes JSON, bad favorites and a missing configuration
 * folder, each with its own error code in CODE.
 */
package org.braretro.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.braretro.exceptions.MessageBusDriverException;
import org.junit.Test;

public class DriverValidationTest {

    private static final String FAV = "127.0.0.1-5672";

    private static String boxes() throws Exception {
        return new String(Files.readAllBytes(Paths.get("conf/mbdPublishBoxes.json")), "UTF-8");
    }

    /**
     * The fail call raises an AssertionError, which the catch does not take, so a constructor that
     * accepts the input fails the test.
     */
    private static void assertCode(int code, String favPub, String favSub, String pub, String sub) {
        try {
            new MessageBusDriver(favPub, favSub, pub, sub);
            fail("expected error " + code);
        } catch (MessageBusDriverException e) {
            assertEquals(code, e.CODE);
        }
    }

    @Test
    public void badBoxesDataAndFavoritesAreRefusedWithTheirCodes() throws Exception {
        String boxes = boxes();
        String otherBox = boxes.replace("5672", "5999");
        String notAMap = "[\"127.0.0.1\", \"5672\", \"guest\", \"guest\", \"/\"]";

        // Publish data that is null or has an empty box gives 1401, and an array gives 1402; blank
        // or array consume data gives 1403 and 1404; a bad port or a null favorite gives 1405.
        assertCode(1401, FAV, FAV, "{\"box1\": {}}", boxes);
        assertCode(1401, FAV, FAV, null, boxes);
        assertCode(1402, FAV, FAV, notAMap, boxes);
        assertCode(1403, FAV, FAV, boxes, "   ");
        assertCode(1404, FAV, FAV, boxes, notAMap);
        assertCode(1405, "127.0.0.1-56", FAV, boxes, boxes);
        assertCode(1405, FAV, null, boxes, boxes);
        assertCode(1406, FAV, FAV, otherBox, boxes);
        assertCode(1407, FAV, FAV, boxes, otherBox);
    }

    @Test
    public void missingConfigurationFilesAreRefused() {
        try {
            new MessageBusDriver("no-such-folder/");
            fail("expected error 1408");
        } catch (MessageBusDriverException e) {
            assertEquals(1408, e.CODE);
        }
    }
}
