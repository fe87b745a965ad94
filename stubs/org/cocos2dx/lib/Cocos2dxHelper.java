// Stand-in for the Cocos2d-x engine's helper (the engine is not served here): it only knows the
// running Cocos2dxActivity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    static Activity activity;

    public static Activity getActivity() {
        return activity;
    }
}
