/*
 * Drives MainActivity under Robolectric against the local server, which starts once for the class,
 * while each test builds a fresh activity and reads its DWebView. Page calls go through the
 * bridge's call method with a JSON argument whose _dscbstub names the callback dscb1. Answers are
 * read back as the last JavaScript the WebView evaluated after the main looper idles. Activities
 * the app starts are taken in order from the shadow application's queue. Where a flow goes on
 * there, they are built with Robolectric, so the scanner, in-app browser and WeChat entry run as
 * well.
 */
package cn.welvono.adcar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.hardware.Camera;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import cn.welvono.adcar.utils.scaner.ActivityScanerCode;
import cn.welvono.adcar.views.ActivityWebView;
import cn.welvono.adcar.wxapi.WXEntryActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.*;

import java.time.Duration;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;
import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private DWebView web;

    @BeforeClass
    public static void startServer() throws Exception {
        // Bound once for all tests: a second start on the same port would fail while this server
        // runs.
        AppServer.start(8765);
    }

    @Before
    public void start() {
        // FileProvider keeps the roots of the first test's external dir, and each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() runs the activity through create, start and resume, so the page load and
        // start-up requests happen here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.mwebview);
    }

    /** Calls Java as the page's dsbridge.js does; returns the last script run in the page. */
    private String page(String method, String data) {
        web.call(method, "{\"data\":" + data + ",\"_dscbstub\":\"dscb1\"}");
        return lastScript();
    }

    private String lastScript() {
        // Runs posted main-thread work first, so scripts from the Java side are evaluated before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private Intent started() {
        // Removes and returns the oldest started intent, so calls must follow the order of the
        // starts.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startLoadsThePageWhoseCallsReachJsApi() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // The test expects fine location second among the permissions asked for at start.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // The object registered as _dsbridge is the DWebView itself, so calling it is what the
        // page's script does.
        DWebView bridge = (DWebView) shadowOf(web).getJavascriptInterface("_dsbridge");
        assertEquals("{\"code\":0}", bridge.call("callNSLog", "{\"data\":\"hello from the page\"}"));
        assertTrue(ShadowLog.getLogsForTag("JsApi").stream().anyMatch(log -> log.msg.equals("hello from the page")));
        assertEquals("{\"code\":-1}", bridge.call("noSuchMethod", "{}"));
    }

    @Test
    public void backKeySwipeAndPushReachThePageHandlers() {
        activity.onBackPressed();
        assertTrue(lastScript().contains("\"closePage\""));
        // A 300-pixel swipe still acts as back, giving closePage; 450 pixels gives touchLeft, so
        // the threshold lies between them.
        swipe(300);
        assertTrue(lastScript().contains("\"closePage\""));
        swipe(450);
        assertTrue(lastScript().contains("\"touchLeft\""));
        new ApiJs(web).pushMessage("order 42 shipped");
        assertTrue(lastScript().matches("window._handleMessageFromNative\\(.*\"pushMessage\".*order 42 shipped.*"));
    }

    private void swipe(float distance) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at x=10, then MOVE and UP at x=10+distance, all at y=300; e.g. a distance of
            // 450 ends at x=460.
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : 10 + distance, 300, 0));
        }
    }

    @Test
    public void scannedQrCodeGoesToThePageAndTheScannerCloses() throws Exception {
        // Granted first, so the scanner's onCreate asks for nothing and surfaceCreated opens the
        // camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page("callScanViewAsyn", "\"scan\"");
        ActivityScanerCode scanner = Robolectric.buildActivity(ActivityScanerCode.class, started()).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is given surfaceCreated
        // by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("ADCAR-8848", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 size is width*height luminance bytes plus half as many chroma bytes, e.g. 640x480
        // gives 460800; only the luminance part is filled.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Dark modules become luminance 0 and light ones 255; byte i is column i%width of row
            // i/width.
            frame[i] = code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The test expects the decoded text passed to dscb1 and the scanner finishing.
        assertTrue(lastScript().startsWith("window.dscb1.apply(null,[\"ADCAR-8848\"])"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void urlsOpenInTheAppOrTheBrowserWithTheirDefaults() {
        assertEquals("https://example.org/news", openInApp("https://example.org/news"));
        // An empty URL falls back to a default landing page, and the browser call below falls back
        // to a home page the same way.
        assertEquals("http://www.landing.example", openInApp(""));
        page("callOpenDefaultBrowser", "\"https://example.org/car\"");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/car", view.getAction() + " " + view.getData());
        page("callOpenDefaultBrowser", "\"\"");
        assertEquals("http://www.homepage.example", started().getDataString());
    }

    private String openInApp(String url) {
        page("openUrl", "\"" + url + "\"");
        ActivityWebView shown = Robolectric.buildActivity(ActivityWebView.class, started()).setup().get();
        return shadowOf((WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void loginKeepsGoodCredentialsRefusesWrongOnesAndReusesSavedOnes() {
        // The server answers 403 for a wrong password, and the page is expected to get an empty
        // string with nothing saved.
        assertTrue(login("demo", "wrong").startsWith("window.dscb1.apply(null,[\"\"])"));
        assertFalse(activity.getSharedPreferences("userInfos", 0).contains("userName"));
        // The right password returns the user's info JSON, and the test expects the credentials
        // kept in the userInfos preferences.
        assertTrue(login("demo", "demo123").matches("window.dscb1.apply\\(null,\\[\"\\{.*Demo Driver.*"));
        assertEquals("demo123", activity.getSharedPreferences("userInfos", 0).getString("passWord", null));
        assertTrue(login("", "").contains("Demo Driver"));
    }

    private String login(String userName, String passWord) {
        return page("userLogin", "{\"userName\":\"" + userName + "\",\"passWord\":\"" + passWord + "\"}");
    }

    @Test
    public void locationReachesThePage() {
        // Granted before the request, since requesting GPS updates without it throws.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page("getLocationInfo", "\"\"");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertTrue(lastScript().matches(".*\"gpsLocationInfo\".*31.2304.*121.4737.*"));
    }

    @Test
    public void weChatsLoginAnswerReachesThePage() {
        page("weixinLogin", "\"\"");
        SendAuth.Req asked = new SendAuth.Req();
        asked.fromBundle(started().getExtras());
        assertEquals("snsapi_userinfo adcar", asked.scope + " " + asked.state);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "CODE123";
        // Builds the reply as WeChat would, addressed to this app's WXEntryActivity.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        MMessageActV2.send(new ContextWrapper(activity) {
            public String getPackageName() { return "com.tencent.mm"; }
        }, args);
        Intent fromWeChat = started().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // The reply intent, with the token extra added, launches WXEntryActivity, whose
        // handleIntent dispatches to onResp.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        assertTrue(lastScript().matches(".*\"weixinLoginCall\".*CODE123.*"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void sharesReachWeChatWithTheThumbAndQQ() {
        String share = "{\"link\":\"https://example.org/car\",\"title\":\"New car\",\"desc\":\"Test drive\","
                + "\"imgUrl\":\"http://localhost:8765/files/logo.png\",\"type\":\"0\"}";
        page("weixinShare", share);
        SendMessageToWX.Req sent = new SendMessageToWX.Req();
        sent.fromBundle(started().getExtras());
        // The test expects type "0" to select the chat session scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("New car Test drive", sent.message.title + " " + sent.message.description);
        assertEquals("https://example.org/car", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        // The thumbnail comes from the local server's files path, so thumbData is filled.
        assertTrue(sent.message.thumbData.length > 0);
        page("weixinShare", share.replace("http:", "bad:"));
        sent = new SendMessageToWX.Req();
        sent.fromBundle(started().getExtras());
        assertEquals("New car", sent.message.title);
        // The Tencent class used here starts an intent for the QQ package that carries the share
        // Bundle's title and targetUrl.
        page("qqShare", share);
        Intent toQQ = started();
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals("New car https://example.org/car", toQQ.getStringExtra("title") + " " + toQQ.getStringExtra("targetUrl"));
    }

    @Test
    public void fileInputGetsThePickedImageNothingOrTheTakenPhoto() {
        Uri[][] received = new Uri[1][];
        Intent chooser = chooseFile(false, received);
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with data gives the picked Uri as a one-element array; the cancel below gives
        // null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
        shadowOf(activity).receiveResult(chooseFile(false, received), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
        chooser = chooseFile(true, received);
        // With capture on, the wrapped intent carries a FileProvider output Uri under take_photo.
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://cn.welvono.adcar.fileprovider/take_photo/"));
        // A camera result has no data intent; the earlier output Uri is what the callback gets.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received[0]);
    }

    private Intent chooseFile(boolean capture, Uri[][] received) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> received[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // receiveResult later matches this intent to its request code to route the answer.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void updateAtStartDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s in all, for the update dialog from the
        // start-up version check.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新的app版本，请及时更新 v1.1", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
        // The server puts the request's Host header in place of HOST in version.json, so the APK
        // URL points back at it.
        assertEquals("http://localhost:8765/files/adcar-1.1.apk App更新 更新到最新版本 v1.1",
                download.getUri() + " " + download.getTitle() + " " + download.getDescription());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Shadow download fields that the next progress query reads.
        download.setTotalSize(1000);
        download.setBytesSoFar(400);
        // Advancing 500 ms runs the reposted check once: 400 of 1000 bytes shows progress 400 and
        // 40%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(400, ((ProgressBar) progress.findViewById(R.id.progressSelf)).getProgress());
        assertEquals("40%", ((TextView) progress.findViewById(R.id.progress_percent)).getText().toString());
        download.setBytesSoFar(1000);
        // On success the next check starts the installer, and the progress dialog is expected to
        // close.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(progress.isShowing());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK file maps to a content Uri under the provider's download root, keeping the fixed
        // name.
        assertEquals("content://cn.welvono.adcar.fileprovider/download/adcar-update.apk", install.getDataString());
    }
}
