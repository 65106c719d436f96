/*
 * Repeating check on the main looper. Each round asks every registered unit that is neither ready
 * nor showing to load, refreshes every slot's state, then reposts itself after
 * AdvManager.reloadTime ms, which is read anew each round. init must run before start, because
 * start uses the handler that init creates.
 */
package cn.norrovia.base.adv;

import android.os.Handler;
import android.os.Looper;

/**
 * Every AdvManager.reloadTime ms on the main looper: loads the units that are neither ready nor
 * showing, then refreshes the slots.
 */
public class AdvMonitor {
    private static AdvMonitor instance;
    private Handler handler;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            for (Object object : AdvManager.advObjectMap.values()) {
                // Values of advObjectMap must be ULAdvObjectBase, or this cast throws on the main
                // thread.
                ULAdvObjectBase unit = (ULAdvObjectBase) object;
                if (!unit.isReady() && !unit.isShowing()) {
                    unit.load();
                }
            }
            for (AdvSlot slot : AdvManager.slotMap.values()) {
                slot.refresh();
            }
            handler.postDelayed(this, AdvManager.reloadTime);
        }
    };

    public static AdvMonitor getInstance() {
        if (instance == null) {
            instance = new AdvMonitor();
        }
        return instance;
    }

    public void init() {
        handler = new Handler(Looper.getMainLooper());
    }

    /** Runs the first check at once; a second start does not add another round. */
    public void start() {
        handler.removeCallbacks(check);
        handler.post(check);
    }
}
