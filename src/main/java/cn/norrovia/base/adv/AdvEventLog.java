/*
 * Process-wide ad log. build makes an entry holding the current epoch time in ms, the tag, the
 * action and a details array, but stores nothing; record appends it. record, clear and size share
 * the instance lock, so entries from several threads keep their order of arrival.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/** The ad log: what the ad code did, in order, until memory runs low. */
public class AdvEventLog {
    private static AdvEventLog instance;
    private final JsonArray entries = new JsonArray();

    public static synchronized AdvEventLog getInstance() {
        if (instance == null) {
            instance = new AdvEventLog();
        }
        return instance;
    }

    public JsonObject build(String tag, String action, String... details) {
        JsonArray detailArray = new JsonArray();
        for (String detail : details) {
            detailArray.add(detail);
        }
        JsonObject entry = new JsonObject();
        entry.set("time", System.currentTimeMillis());
        entry.set("tag", tag);
        entry.set("action", action);
        entry.set("details", detailArray);
        return entry;
    }

    public synchronized void record(JsonObject entry) {
        entries.add(entry);
    }

    public synchronized void clear() {
        // Removes from the front until the array is empty, keeping the same array object.
        while (!entries.isEmpty()) {
            entries.remove(0);
        }
    }

    public synchronized int size() {
        return entries.size();
    }
}
