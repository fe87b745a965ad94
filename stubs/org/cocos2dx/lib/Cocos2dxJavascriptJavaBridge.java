// Stand-in for the Cocos2d-x engine's script bridge (the engine is not served here): there is no
// script engine, so evalString logs the script the game would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
