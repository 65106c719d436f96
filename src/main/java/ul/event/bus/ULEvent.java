/*
 * Carries one event's data through a delivery; consumed and onConsume are set and read by
 * ULEventBus in this package.
 */
package ul.event.bus;

/**
 * One delivery of a named event. A listener that calls consume() ends the delivery, and its
 * registration is taken off the event at once, so a dispatch made from inside that listener
 * reaches the next one.
 */
public class ULEvent {
    public Object data;
    boolean consumed;
    Runnable onConsume;

    public ULEvent(Object data) {
        this.data = data;
    }

    public void consume() {
        // The hook runs only on the first consume; an event made outside the bus has no hook and
        // just becomes consumed.
        if (!consumed && onConsume != null) {
            onConsume.run();
        }
        consumed = true;
    }

    public interface Listener {
        void onEvent(ULEvent event);
    }
}
