/*
 * Called once per reply with the whole reply as JSON text.
 */
package cn.norrovia.reflecter;

/** The game's sink for the SDK's replies, each a JSON string with cmd and data. */
public interface NorroViaListener {
    void onResponse(String response);
}
