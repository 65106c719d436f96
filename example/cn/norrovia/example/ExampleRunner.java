/*
 * Drives the game activity without a device: it builds the activity through its full lifecycle and
 * drains the main looper. It then sends each command from the system property as a JSON string and
 * drains the looper again, so any posted reply prints before the next command is echoed.
 */
package cn.norrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts GameActivity under Robolectric (with ULApplication from the manifest), sends each command
 * of the system property "commands" (a JSON array of command objects), lets the main looper run
 * after each, and prints every reply. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no property set, the default "[]" sends nothing; text that is not a JSON array
        // makes readFrom or asArray throw, and the test fails.
        JsonArray commands = JsonValue.readFrom(System.getProperty("commands", "[]")).asArray();
        for (JsonValue command : commands) {
            System.out.println("> " + command);
            game.send(command.toString());
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("game activity finished: " + game.isFinishing());
    }
}
