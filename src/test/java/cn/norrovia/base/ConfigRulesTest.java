/*
 * Checks how ULUtils converts raw JSON and config values and how ULConfig builds the module list.
 * The getters take an object, a key and a default, and return the default whenever the value is
 * missing, null or of a type that cannot be converted. The module list test resets the cached
 * static list by reflection so a changed config is read again.
 */
package cn.norrovia.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;

import java.lang.reflect.Field;

/** What the config's values become when the SDK reads them, and the module list. */
public class ConfigRulesTest extends SdkTestBase {

    @Test
    public void gettersConvertAsTheConfigNeedsAndFallBackOnMissingInput() {
        JsonObject obj = JsonValue.readFrom("{\"policy\":\"2\",\"price\":600,\"flag\":true,\"none\":null,"
                + "\"rcd\":\"1500\",\"word\":\"x\"}").asObject();
        // The string "2" parses to 2, while the text "x" cannot, so the default 1 comes back.
        assertEquals(2, ULUtils.getInt(obj, "policy", 1));
        assertEquals(1, ULUtils.getInt(obj, "word", 1));
        // A number is returned as its text, and a JSON null or a null object gives the default.
        assertEquals("600", ULUtils.getString(obj, "price", ""));
        assertEquals("d", ULUtils.getString(obj, "none", "d"));
        assertEquals("d", ULUtils.getString(null, "price", "d"));
        assertTrue(ULUtils.getBoolean(obj, "flag", false));
        assertTrue(ULUtils.getBoolean(obj, "missing", true));
        assertEquals(1500L, ULUtils.asLong(obj.get("rcd"), 0L));
        // A value that is not an object gives the default rather than a conversion.
        assertNull(ULUtils.getObject(obj, "price", null));
        assertNull(ULUtils.getArray(null, "list", null));

        config().set("s_sdk_pay_priority_channel", "300");
        assertEquals(300, ULUtils.getConfigInt("s_sdk_pay_priority_channel", 100));
        // The config getters read the same config that config() edits, so the value just set,
        // "300", wins over the default 100.
        assertEquals("2001", ULUtils.getConfigString("cop_channel_id", ""));
    }

    @Test
    public void moduleListDropsTheCommonPrefixAndAddsTheDefaults() throws Exception {
        // The configured modules come first, followed by ULConfig.DEFAULT_MODULES.
        assertArrayEquals(("ULStubChannel,ULStubPay," + ULConfig.DEFAULT_MODULES).split(","), ULConfig.getModuleList());
        Field cached = ULConfig.class.getDeclaredField("moduleList");
        cached.setAccessible(true);
        // getModuleList caches its result in a static field; clearing it forces the next call to
        // read moduleList from the config again.
        cached.set(null, null);
        config().set("moduleList", "common");
        // A list naming only "common" contributes nothing, leaving just the default modules.
        assertArrayEquals(ULConfig.DEFAULT_MODULES.split(","), ULConfig.getModuleList());
    }
}
