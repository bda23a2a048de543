/*
 * Checks that the static CanvasEventNotifier hands each broadcast event to every listener
 * registered at that moment and stops once a listener is removed. Both listeners write into one
 * list, so the expected list also fixes the order: both see the first event, only b sees the
 * second, and neither sees the third.
 */
package com.talrero.sc.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CanvasEventNotifierTest {

    @Test
    public void listenersGetEachBroadcastUntilRemoved() {
        List<String> got = new ArrayList<String>();
        CanvasEventListener a = e -> got.add("a:" + e.getSource());
        CanvasEventListener b = e -> got.add("b:" + e.getClass().getSimpleName());
        CanvasEventNotifier.addListener(a);
        CanvasEventNotifier.addListener(b);
        CanvasEventNotifier.broadcast(new ResourceChangedEvent("res"));
        CanvasEventNotifier.removeListener(a);
        CanvasEventNotifier.broadcast(new StoreManagerChangedEvent());
        CanvasEventNotifier.removeListener(b);
        // With no listeners left, this broadcast must add nothing. Removing both listeners also
        // leaves the static notifier without them for later tests.
        CanvasEventNotifier.broadcast(new CanvasEvent("none"));
        assertEquals(Arrays.asList("a:res", "b:ResourceChangedEvent", "b:StoreManagerChangedEvent"), got);
    }
}
