/*
 * Hosts the game and connects it to GPSActivity and KochavaActivity, both created in onCreate
 * after super.onCreate has run. The gps field is set only there, yet permission results and
 * destruction are forwarded to it, so onCreate must come first. setCountry, setLocation and
 * stopAutoLogin turn their arguments into calls on window.javaMethod and queue them for the script
 * bridge.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {
    GPSActivity gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gps = GPSActivity.create();
        gps.onCreate(this);
        KochavaActivity.create().onCreate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        gps.requestLocation(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        gps.onDestroy();
        super.onDestroy();
    }

    public void setCountry(String country) {
        evalOnGLThread("window.javaMethod.setCountry('" + country + "')");
    }

    public void setLocation(String location) {
        evalOnGLThread("window.javaMethod.setLocation('" + location + "')");
    }

    public void stopAutoLogin() {
        evalOnGLThread("window.javaMethod.stopAutoLogin()");
    }

    /**
     * Every script goes through runOnGLThread, so a caller on any thread hands evaluation to the
     * engine's thread instead of running it itself.
     */
    private void evalOnGLThread(final String script) {
        runOnGLThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
