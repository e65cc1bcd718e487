// Stand-in for RxTool's RxBarTool (served by no registry here).
package com.vondear.rxtool;

import android.app.Activity;
import android.view.Window;

public class RxBarTool {
    public static void setNoTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
