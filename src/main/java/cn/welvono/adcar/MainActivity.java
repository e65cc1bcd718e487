/*
 * Hosts the app's dsbridge web view. It loads the bundled index.html, exposes JsApi to the page,
 * and forwards the back key and a long rightward swipe to page handlers through ApiJs. Web file
 * inputs open a camera or gallery chooser, and the pending callback waits in uploadMessage or
 * uploadMessageAboveL until onActivityResult answers request code 99. onCreate also asks for
 * location permissions and starts a background update check, which on a newer version shows a
 * prompt and then a download progress dialog.
 */
package cn.welvono.adcar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.welvono.adcar.utils.AppDownloadManager;
import cn.welvono.adcar.utils.VersionTools;

import com.alibaba.fastjson.JSONObject;
import com.vondear.rxtool.RxBarTool;
import com.vondear.rxtool.RxTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wendu.dsbridge.DWebView;

public class MainActivity extends AppCompatActivity {
    private DWebView dWebView;

    /**
     * Static reference set near the end of onCreate, giving other classes access to the web view;
     * it is replaced each time this activity is created.
     */
    public static DWebView currentWebView;

    public static final String TAG = "MainActivity";
    private ProgressBar mProgressBar;
    private Dialog mDialog;
    private TextView mPercent;
    private AppDownloadManager mDownloadManager;
    /**
     * Pending callback from the openFileChooser methods; cleared once answered.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; it holds one request at a time and is set to null
     * after each reply.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Content URI of the camera output file, returned as the result when the camera comes back
     * with no intent.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.backgroundyellow));
        RxTool.init(this);
        //隐藏标题栏
        RxBarTool.setNoTitle(this);
        setContentView(R.layout.activity_main);
        dWebView = getView(R.id.mwebview);
//         启用localStorage
        dWebView.getSettings().setDomStorageEnabled(true);

//         可调试版本启用chrome devtools远程调试
        DWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        //需要进行对象映射的js代码
        JsApi jsApi = new JsApi(this, this);

        //去掉滚动条
        dWebView.setVerticalScrollBarEnabled(false);
        dWebView.setHorizontalScrollBarEnabled(false);
        // Registered in the default namespace (null), so the page calls JsApi methods by their
        // bare names.
        dWebView.addJavascriptObject(jsApi, null);
        // The page is loaded after the bridge object is registered, so the object is already in
        // place when the page script runs.
        dWebView.loadUrl("file:///android_asset/index.html");

        // The three openFileChooser methods carry no @Override and are matched by signature. All
        // of them ignore acceptType and capture and open the gallery-first chooser.
        dWebView.setWebChromeClient(new WebChromeClient() {

            // 旧版WebView的文件选择回调
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity(false);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity(false);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity(false);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that this callback will be answered;
                // onActivityResultAboveL answers it with an array or null.
                uploadMessageAboveL = filePathCallback;
                // Capture mode skips the gallery and offers only the camera.
                openImageChooserActivity(fileChooserParams.isCaptureEnabled());
                return true;
            }
        });
        // Tracks a horizontal swipe: ACTION_DOWN saves the start, each ACTION_MOVE saves the
        // latest point, and ACTION_UP compares the two. For example, down at x=100 and last move
        // at x=600 gives +500, which is over 400, so the page's touchLeft handler runs. A leftward
        // move past 250 is only logged. Returning false leaves the event to the web view, so
        // scrolling and taps still work.
        dWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP://滑动结束
                        if ((mCurPosX - mPosX) > 0 && (Math.abs(mCurPosX - mPosX) > 400)) {
                            Log.e("TAG", "wang向右:" + Math.abs(mCurPosX - mPosX));
                            new ApiJs(dWebView).touchLeft();
                        } else if ((mCurPosX - mPosX) < 0 && (Math.abs(mCurPosX - mPosX) > 250)) {
                            Log.e("TAG", "wang向左:" + Math.abs(mCurPosX - mPosX));
                        }
                        break;
                    case MotionEvent.ACTION_DOWN://点击按下

                        mPosX = event.getX();
                        mPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                }
                return false;
            }
        });

        // Asks for any missing location permission each time the activity is created.
        checkGPSPermissions();

        currentWebView = dWebView;
        // The update check runs off the UI thread; checkUpdate posts any dialog back with
        // runOnUiThread.
        new Thread(this::checkUpdate).start();
    }

    /**
     * Returns take_photo/default_image.jpg under the app's external Pictures directory every time,
     * so each new photo overwrites the previous one.
     */
    private File createTakePhotoFile() {
        File photoFolder = new File(
                //创建文件夹take_photo
                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "take_photo");
        if (!photoFolder.exists()) {
            photoFolder.mkdirs();
        }
        //创建文件default_image.jpg
        return new File(photoFolder, "default_image.jpg");
    }

    /**
     * Builds a camera intent that writes to the FileProvider URI stored in imageUri. It launches
     * that intent alone when capture is true, or as an extra entry in a gallery picker when
     * capture is false, with request code 99 in both cases. On API 23 and above without storage
     * read permission, it also requests storage and camera permissions with code 100.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openImageChooserActivity(boolean capture) {
        //createTakePhotoFile()保存拍照的结果
        imageUri = FileProvider.getUriForFile(
                this,
                //这里要对应manifest里provider配置时的authorities
                "cn.welvono.adcar.fileprovider",
                createTakePhotoFile());

        // 拍照Intent
        //MediaStore.ACTION_IMAGE_CAPTURE是android内置的拍照action
        //使用隐式Intent调用第三方拍照app，通过MediaStore.EXTRA_OUTPUT参数控制拍照结果的保存位置
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
//        MediaStore.EXTRA_OUTPUT参数是拍照结果的保存位置
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // ACTION_PICK on external images lists gallery pictures; it is used only when capture is
        // false.
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (capture) {
            // 跳转选择启动项
            startActivityForResult(Intent.createChooser(captureIntent, "Image Chooser"),99);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]
                            {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA
                            },
                            100);
                }
            }
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            builder.detectFileUriExposure();
        } else {
            // EXTRA_INITIAL_INTENTS adds the camera as an extra choice beside the gallery apps.
            Intent chooser = Intent.createChooser(i, "Image Chooser");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            // 跳转选择启动项
            startActivityForResult(chooser, 99);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]
                            {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA
                            },
                            100);
                }
            }
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            builder.detectFileUriExposure();
        }
    }


    /**
     * Handles only request code 99. The single-Uri result is computed for the older callback. When
     * the newer array callback is pending, onActivityResultAboveL answers it instead and reads the
     * intent again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 99) {
            // Nothing is pending, so no callback needs an answer.
            if (uploadMessageAboveL == null && uploadMessage == null) {
                return;
            }
            Uri result;
            // A cancel or missing data gives null, which still releases the older callback.
            if ((intent == null || resultCode != RESULT_OK)) {
                result = null;
            }else {
                result = intent.getData();
            }

            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    /**
     * Answers the array callback. Clip data gives one URI per item, but a non-null data string
     * then replaces them with a single URI. An OK result with no intent means the camera wrote to
     * imageUri, so that URI is returned. Any other result code sends null. The callback is cleared
     * afterwards so a later chooser can set a new one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 99 || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            } else {
                results = new Uri[]{Uri.parse(imageUri.toString())};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


    /**
     * Runs on the worker thread started in onCreate. A non-null result must hold url, version and
     * description keys, whose values are read with toString, and the dialog is then built on the
     * UI thread.
     */
    private void checkUpdate() {
        JSONObject updateInfo = VersionTools.checkUpdateApp(this);
        if (updateInfo != null) {
            String urlApk = updateInfo.get("url").toString();
            String newVersion = updateInfo.get("version").toString();
            String description = updateInfo.get("description").toString();
            runOnUiThread(() -> updateApp(urlApk, newVersion, description));
        }
    }

    /**
     * Touch coordinates shared between swipe events; only the X values decide the swipe.
     */
    private float mPosX,mPosY,mCurPosX,mCurPosY;

    /**
     * Generic findViewById wrapper, so callers need no cast.
     */
    private <T extends View> T getView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes the activity here; the page's
        // closePage handler decides what happens.
        new ApiJs(dWebView).closePage();
    }

    /**
     * The negative button only dismisses the prompt. The positive button creates the download
     * manager, swaps the prompt for a custom progress dialog, registers a progress listener, and
     * starts the APK download with a notification title and description.
     */
    private void updateApp(final String urlApk, final String newVersion, final String description) {
        new AlertDialog.Builder(this)
                .setTitle("版本更新")
                .setMessage("发现新的app版本，请及时更新 v" + newVersion)
                .setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                    //实现点击监听器
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    //实现点击监听器
                    public void onClick(final DialogInterface dialog, int which) {
                        mDownloadManager = new AppDownloadManager(MainActivity.this);
                        dialog.dismiss();
                        //自定义dialog
                        mDialog = new Dialog(MainActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
                        View view = getLayoutInflater().inflate(R.layout.common_progress_dialog, null);
                        mProgressBar = view.findViewById(R.id.progressSelf);
                        mPercent = view.findViewById(R.id.progress_percent);
                        //给dialog添加自定义View
                        mDialog.setContentView(view);
                        mDialog.show();
                        mDownloadManager.setUpdateListener(new AppDownloadManager.OnUpdateListener() {
                            @Override
                            public void update(int fileSize, int downloadSize) {
                                // The bar's max is downloadSize and its progress is fileSize. The
                                // percent is fileSize/downloadSize, so 512 of 2048 shows 25%.
                                mProgressBar.setMax(downloadSize);
                                mProgressBar.setProgress(fileSize);
                                mPercent.setText((int) ((fileSize / (float) downloadSize) * 100) + "%");
                                Log.i("AppDownloadManager", fileSize + "");
                                // Closes the progress dialog once both sizes match and are
                                // non-zero, so a 0 of 0 report does not close it.
                                if (fileSize == downloadSize && downloadSize != 0) {
                                    mDialog.dismiss();
                                }
                            }
                        });
                        mDownloadManager.downloadApk(urlApk, "App更新", "更新到最新版本 v" + newVersion);
                    }
                }).create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mDownloadManager exists only after the user accepts an update, hence the null check.
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }


    /**
     * Collects each location permission that is not granted, or for which the platform suggests
     * showing a rationale. It then requests them together with request code 0, and requests
     * nothing when the list is empty.
     */
    private void checkGPSPermissions() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        String[] apply_list = null;
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            // 判断此项权限是否已授权，并且是否为拒绝后不再询问状态（第二次申请权限时，返回true-禁止后不再询问，false-未禁止不再询问）
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                list.add(p);
                continue;
            }
        }
        if (list.size() > 0) {
            //申请权限
            apply_list = new String[list.size()];
            list.toArray(apply_list);
            ActivityCompat.requestPermissions(this, apply_list, 0);
        }
    }
}
