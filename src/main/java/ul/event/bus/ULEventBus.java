/*
 * Keeps one list of registrations per event name, sorted by priority as they are added. postEvent
 * copies the list and calls each listener in turn. Before each call it checks that the
 * registration is still present, and it gives the event a hook that removes exactly that
 * registration if the listener consumes. A lazily made singleton is the shared instance; all list
 * changes happen under its lock, but listeners run outside it.
 */
package ul.event.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers named events at once on the calling thread. Listeners of one name run from the highest
 * priority down, equal priorities in registration order. A listener that consumes the event stops
 * it there and its registration is used up.
 */
public class ULEventBus {
    private static ULEventBus instance;

    private final Map<String, List<Registration>> registrations = new HashMap<>();

    private static final class Registration {
        final int priority;
        final ULEvent.Listener listener;

        Registration(int priority, ULEvent.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static synchronized ULEventBus getInstance() {
        if (instance == null) {
            instance = new ULEventBus();
        }
        return instance;
    }

    public synchronized void addListener(String name, int priority, ULEvent.Listener listener) {
        List<Registration> list = registrations.get(name);
        if (list == null) {
            list = new ArrayList<>();
            registrations.put(name, list);
        }
        int index = 0;
        // Skips past all entries of higher or equal priority, so with priorities [5, 3, -1] a new
        // 3 goes after the existing 3, giving [5, 3, 3, -1].
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Registration(priority, listener));
    }

    public void register(String name, int priority, ULEvent.Listener listener) {
        addListener(name, priority, listener);
    }

    public synchronized void unregister(String name, int priority, ULEvent.Listener listener) {
        List<Registration> list = registrations.get(name);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Registration registration = list.get(i);
            // Both the priority and the same listener object must match; only the first such
            // registration is removed.
            if (registration.priority == priority && registration.listener == listener) {
                list.remove(i);
                return;
            }
        }
    }

    /** Returns true when at least one listener received the event. */
    public boolean postEvent(String name, Object data) {
        List<Registration> snapshot;
        synchronized (this) {
            List<Registration> list = registrations.get(name);
            if (list == null || list.isEmpty()) {
                return false;
            }
            // Delivery runs over a copy, so listeners may add or remove registrations meanwhile; a
            // registration added now does not get this event.
            snapshot = new ArrayList<>(list);
        }
        ULEvent event = new ULEvent(data);
        boolean received = false;
        for (final Registration registration : snapshot) {
            synchronized (this) {
                // A listener taken off by an earlier one in this delivery is skipped.
                if (!registrations.get(name).contains(registration)) {
                    continue;
                }
            }
            // Counts as received once any listener is called, even if it does nothing.
            received = true;
            // Rebuilt for each listener so that consume removes that listener's own registration,
            // matched by identity.
            event.onConsume = new Runnable() {
                @Override
                public void run() {
                    synchronized (ULEventBus.this) {
                        registrations.get(name).remove(registration);
                    }
                }
            };
            registration.listener.onEvent(event);
            if (event.consumed) {
                break;
            }
        }
        // False when no listeners are registered under the name.
        return received;
    }

    public boolean post(String name, Object data) {
        return postEvent(name, data);
    }

    public boolean dispatch(String name, Object data) {
        return postEvent(name, data);
    }
}
