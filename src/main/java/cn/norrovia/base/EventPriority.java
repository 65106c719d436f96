/*
 * Reads the ULModuleBaseSdk priority fields at each call, so a module that registers later gets
 * their current values.
 */
package cn.norrovia.base;

/** The bus priorities that channel modules register their pay and exit handling with. */
public class EventPriority {
    public static int openPay() {
        return ULModuleBaseSdk.payPriorityChannel;
    }

    public static int exitGame() {
        return ULModuleBaseSdk.exitPriorityChannel;
    }
}
