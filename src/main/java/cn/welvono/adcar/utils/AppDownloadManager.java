/*
 * Downloads an update APK through the system DownloadManager and then opens the package installer
 * on it. downloadApk deletes any earlier copy of the fixed file, enqueues the request, keeps its
 * id and posts progressCheck to a main-looper handler. progressCheck re-posts itself every 500 ms,
 * reporting bytes so far and the total to the listener, until the download succeeds or fails.
 * onPause only drops the pending checks.
 */
package cn.welvono.adcar.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;

public class AppDownloadManager {
    /**
     * Fixed name in the app's external downloads folder; downloadApk deletes it first so the new
     * download takes its place.
     */
    private static final String APK_NAME = "adcar-update.apk";
    private final Activity activity;
    private final DownloadManager downloadManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnUpdateListener updateListener;
    private long downloadId;

    /** Reports the progress every half second until the download ends, then installs the APK. */
    private final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                // No row for the id: stop polling.
                if (!cursor.moveToFirst()) {
                    return;
                }
                if (updateListener != null) {
                    updateListener.update((int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                            (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The local URI is a file URI, so its path is turned back into a File that
                    // FileProvider can map to a content URI the installer may read.
                    File apk = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(activity, "cn.welvono.adcar.fileprovider", apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } else if (status != DownloadManager.STATUS_FAILED) {
                    // Pending, running or paused: check again in 500 ms. A failed download gets no
                    // repost and no further listener call.
                    handler.postDelayed(this, 500);
                }
            }
        }
    };

    public interface OnUpdateListener {
        void update(int downloaded, int total);
    }

    public AppDownloadManager(Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void downloadApk(String url, String title, String description) {
        new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME).delete();
        downloadId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)).setTitle(title).setDescription(description)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME));
        handler.post(progressCheck);
    }

    /**
     * Stops polling only; the download itself goes on in the system service.
     */
    public void onPause() {
        handler.removeCallbacks(progressCheck);
    }
}
