/*
 * Keeps one in-memory static list of rows shared by all instances. Pay rows come from the bus and
 * ad rows from reportAdvData, and record appends the current channel user id to each. Constructing
 * it loads the stored id, with null taken as empty.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.NorroViaManager;

import com.eclipsesource.json.JsonArray;

import ul.event.bus.ULEvent;
import ul.event.bus.ULEventBus;

/**
 * Default module that records the pay rows (eventULAccountTask) and ad report rows, in order, each
 * ending with the channel user id current at that time.
 */
public class ULAccountTask {
    private static String channelUserId = "";
    private static final JsonArray rows = new JsonArray();

    public ULAccountTask() {
        String stored = NorroViaManager.getChannelUserId();
        channelUserId = stored == null ? "" : stored;
        ULEventBus.getInstance().addListener("eventULAccountTask", -1, new ULEvent.Listener() {
            @Override
            public void onEvent(ULEvent event) {
                record((JsonArray) event.data);
            }
        });
    }

    public static void updateChannelUserId(String id) {
        channelUserId = id == null ? "" : id;
    }

    public static void reportAdvData(String[] data) {
        JsonArray row = new JsonArray();
        for (String field : data) {
            row.add(field);
        }
        record(row);
    }

    private static void record(JsonArray row) {
        // JsonArray.add returns the same array, so the caller's row gains the id in place;
        // {"a","b"} with id "u1" is stored as ["a","b","u1"].
        rows.add(row.add(channelUserId));
    }

    /** The rows recorded so far. */
    public static JsonArray getRows() {
        return rows;
    }
}
