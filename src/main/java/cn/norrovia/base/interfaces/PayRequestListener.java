/*
 * Called with the JSON value of a pay request.
 */
package cn.norrovia.base.interfaces;

import com.eclipsesource.json.JsonValue;

public interface PayRequestListener {
    void onPayRequest(JsonValue value);
}
