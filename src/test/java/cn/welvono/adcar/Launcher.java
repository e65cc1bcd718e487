/*
 * Starts the local server on port 8765 and builds MainActivity under Robolectric from a
 * MAIN/LAUNCHER intent. It then prints the last loaded page URL, what the bridge answers to a
 * callNSLog call, and the latest alert dialog's title and message, or none.
 */
package cn.welvono.adcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;
import wendu.dsbridge.DWebView;

/** The README's start: the stub server, then MainActivity as Android's launcher starts it; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        AppServer.start(8765);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("cn.welvono.adcar", MainActivity.class.getName());
        DWebView web = Robolectric.buildActivity(MainActivity.class, launch).setup().get().findViewById(R.id.mwebview);
        // A real-time pause lets background network work answer; idling the main looper then runs
        // what that work posted, such as a dialog.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl() + "\nbridge: _dsbridge.call(\"callNSLog\") -> "
                + web.call("callNSLog", "{\"data\":\"launched\"}") + "\ndialog: "
                + (dialog == null ? "none" : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
    }
}
