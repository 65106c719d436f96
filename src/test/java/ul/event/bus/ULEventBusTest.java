/*
 * Checks ULEventBus ordering and consumption on a fresh bus for each test. Every listener appends
 * its name to heard, so each test compares the call order. The tests mix register with
 * addListener, and post, postEvent and dispatch, and expect the same behaviour from each.
 */
package ul.event.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bus rules that pay, exit and the getUserInfoMsg fallback rest on. */
public class ULEventBusTest {
    private final ULEventBus bus = new ULEventBus();
    private final List<String> heard = new ArrayList<>();

    /**
     * Builds a listener that records its name. When consume is set, it consumes the event so no
     * lower-priority listener runs.
     */
    private ULEvent.Listener listener(final String name, final boolean consume) {
        return new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                heard.add(name);
                if (consume) {
                    event.consume();
                }
            }
        };
    }

    @Test
    public void listenersRunFromHighestPriorityInRegistrationOrder() {
        bus.addListener("e", -1, listener("default", false));
        bus.register("e", 100, listener("channel", false));
        bus.addListener("e", 1000, listener("operator", false));
        bus.addListener("e", 100, listener("channel2", false));
        // Higher priority runs first, and equal priorities such as the two at 100 run in
        // registration order. A post with no registered listener returns false.
        assertTrue(bus.postEvent("e", null));
        assertEquals(Arrays.asList("operator", "channel", "channel2", "default"), heard);
        assertFalse(bus.post("nobody", null));
    }

    @Test
    public void consumeStopsTheEventAndUsesUpThatRegistration() {
        ULEvent.Listener first = listener("first", true);
        bus.addListener("e", 10, first);
        bus.addListener("e", 5, listener("second", false));
        // The first post stops at "first", which consumes. The second post reaches only "second",
        // so a consuming registration is used up after one event.
        bus.postEvent("e", null);
        bus.postEvent("e", null);
        assertEquals(Arrays.asList("first", "second"), heard);

        bus.unregister("e", 10, first);
        // Unregistering and registering again restores "first", so it hears the next dispatch.
        bus.register("e", 10, first);
        bus.dispatch("e", null);
        assertEquals(Arrays.asList("first", "second", "first"), heard);
    }

    /** Like a channel whose pay failed: takes the order, then offers it again. */
    private ULEvent.Listener failingModule(final String name, final List<Boolean> offeredAgain) {
        return new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                // Consuming before dispatching again uses up this registration, so the nested
                // dispatch skips it and goes on to the next listener.
                event.consume();
                heard.add(name);
                offeredAgain.add(bus.dispatch("pay", event.data));
            }
        };
    }

    @Test
    public void aDispatchFromAConsumingListenerReachesTheNextOneThenNone() {
        List<Boolean> offeredAgain = new ArrayList<>();
        bus.addListener("pay", 1000, failingModule("operator", offeredAgain));
        bus.addListener("pay", 100, failingModule("channel", offeredAgain));
        // The operator re-offers the order to the channel, and the channel re-offers it to nobody.
        // The inner result, false, is recorded before the outer one, true.
        assertTrue(bus.postEvent("pay", "order"));
        assertEquals(Arrays.asList("operator", "channel"), heard);
        assertEquals(Arrays.asList(false, true), offeredAgain);
    }
}
