package cn.norrovia.base;

import android.app.Application;

/** Base of the SDK's Application. */
public class ULBaseApplication extends Application {
}
