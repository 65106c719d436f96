/*
 * Records each key code passed to onBackPressed in a static list that tests read back; nothing
 * here ever clears that list.
 */
package cn.norrovia.module.modulecheck;

import java.util.ArrayList;
import java.util.List;

/** Test double of the module-check tool that receives volume-key releases by reflection. */
public class MCULManager {
    public static final List<String> keys = new ArrayList<>();

    public static void onBackPressed(String keyCode) {
        keys.add(keyCode);
    }
}
