package cn.norrovia.base;

import com.eclipsesource.json.JsonValue;

/** Base of the SDK modules that NorroViaManager creates by name. */
public abstract class ULBaseModule {
    /** The module's own exit handling, reached through eventExitGame. */
    public abstract void onExitGame(JsonValue value);
}
