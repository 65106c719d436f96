/*
 * Connects an Android activity to the NorroVia SDK. onCreate hands the activity and the static
 * reply listener to NorroViaManager.init, and each later lifecycle, window, key and result
 * callback is passed on after the platform's own handling. send passes a game command string to
 * NorroViaManager.JsonAPI. Because init runs in onCreate, replyListener has to be replaced before
 * the activity is created for the change to take effect.
 */
package cn.norrovia.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.reflecter.NorroViaListener;

/**
 * The game's part: it starts the SDK, forwards its lifecycle and sends commands through
 * NorroViaManager.JsonAPI. Replies go to replyListener (printed unless replaced).
 */
public class GameActivity extends Activity {
    /**
     * Static, so it can be swapped before onCreate; the default prints each reply to standard
     * output, which is the output ExampleRunner shows.
     */
    public static NorroViaListener replyListener = new NorroViaListener() {
        @Override
        public void onResponse(String response) {
            System.out.println(response);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorroViaManager.init(this, replyListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorroViaManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NorroViaManager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorroViaManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NorroViaManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NorroViaManager.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NorroViaManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NorroViaManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorroViaManager.onConfigurationChanged(newConfig);
    }

    /**
     * super is not called, so back does not finish the activity by itself; whether anything closes
     * is left to NorroViaManager.
     */
    @Override
    public void onBackPressed() {
        NorroViaManager.onBackPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NorroViaManager.onAttachedToWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NorroViaManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        NorroViaManager.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /** A game's command, for example {"cmd":"/c/setVersion","data":{}}. */
    public void send(String command) {
        NorroViaManager.JsonAPI(command);
    }
}
