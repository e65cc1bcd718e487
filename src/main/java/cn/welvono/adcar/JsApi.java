/*
 * Native methods that the page's JavaScript calls through the dsbridge web view: logging, a code
 * scanner, opening links in the browser or an in-app web view, credential login with a stored
 * fallback, location, app exit, WeChat login and sharing, and QQ sharing. Each call arrives with
 * one argument object. Asynchronous methods reply through a CompletionHandler, and the rest return
 * nothing to the page. The context starts activities and reads preferences, while the Activity is
 * used only for the QQ share call.
 */
package cn.welvono.adcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.welvono.adcar.model.UserInfo;
import cn.welvono.adcar.utils.Location;
import cn.welvono.adcar.utils.StringUtils;
import cn.welvono.adcar.utils.UserHelper;
import cn.welvono.adcar.utils.scaner.ActivityScanerCode;
import cn.welvono.adcar.utils.scaner.OnRxScanerListener;
import cn.welvono.adcar.views.ActivityWebView;

import com.google.zxing.Result;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.vondear.rxtool.RxActivityTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class JsApi {
    private Context mCtx;
    private Activity activity;

    /**
     * Package-private. The context is used for every activity start, toast and preference read.
     */
    JsApi(Context ctx, Activity activity) {
        mCtx = ctx;
        this.activity = activity;
    }

    /**
     * Writes the page's value to logcat under the tag JsApi.
     */
    @JavascriptInterface
    public void callNSLog(Object nsString) {
        Log.d("JsApi", nsString.toString());

    }

    /**
     * 扫一扫
     */
    @JavascriptInterface
    public void callScanViewAsyn(Object js, final CompletionHandler<String> handler) {
        // Opens the scanner screen, then installs a static listener on it. The page gets the
        // decoded text only on success; a failure only shows a toast with the scanner's message.
        Log.i("JsApi", "开启扫一扫~" + js);
        RxActivityTool.skipActivity(mCtx, ActivityScanerCode.class);
        ActivityScanerCode.setScanerListener(new OnRxScanerListener() {
            @Override
            public void onSuccess(String type, Result result) {
                // Closes the scanner screen before replying, so the user returns to the web page.
                RxActivityTool.finishActivity(ActivityScanerCode.class);
                handler.complete(result.getText());
            }

            @Override
            public void onFail(String type, String message) {
                Toast.makeText(mCtx, "扫描失败" + message, Toast.LENGTH_LONG).show();
            }
        });
    }


    @JavascriptInterface
    public void callOpenDefaultBrowser(Object url) {
        Log.d("JsApi", url.toString());
        // An empty string falls back to a fixed homepage address. Any other value goes to
        // Uri.parse unchanged and is opened by whatever app handles ACTION_VIEW.
        Uri uri = Uri.parse("".equals(url.toString()) ? "http://www.homepage.example" : url.toString());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        mCtx.startActivity(it);
    }

    @JavascriptInterface
    public void openUrl(Object url) {
        Log.d("openUrl: ", url.toString());
        // Same empty-string fallback, but to a landing address, and the page opens inside
        // ActivityWebView, which is given it under the bundle key URL.
        String jumpUrl = "".equals(url.toString()) ? "http://www.landing.example" : url.toString();
        Bundle bundle = new Bundle();
        bundle.putString("URL", jumpUrl);
        RxActivityTool.skipActivity(mCtx, ActivityWebView.class, bundle);
    }

    /**
     * Expects the bridge to deliver a JSONObject with userName and passWord keys; getString throws
     * JSONException when either key is absent. An empty userName, when userInfos already holds
     * one, switches to the saved pair, so the page can log in again by sending blank credentials.
     * In both branches a non-null UserHelper.userLogin result overwrites the saved pair and
     * completes with the user info string, and a null result completes with an empty string.
     */
    @JavascriptInterface
    public void userLogin(Object userInfo, final CompletionHandler<String> handler) throws JSONException {
        JSONObject jsonObject = (JSONObject) userInfo;
        String userName = jsonObject.getString("userName");
        String passWord = jsonObject.getString("passWord");

        SharedPreferences shared = mCtx.getSharedPreferences("userInfos", Context.MODE_PRIVATE);

        if (shared.contains("userName") && StringUtils.isEmpty(userName)) {
            userName = shared.getString("userName", "");
            passWord = shared.getString("passWord", "");
            UserInfo loginInfo = UserHelper.userLogin(userName, passWord);
            if (loginInfo != null) {
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("userName", userName).putString("passWord", passWord);
                editor.apply();
                handler.complete(loginInfo.getUserInfoStr());
            } else {
                handler.complete("");
            }
        } else {
            UserInfo loginInfo = UserHelper.userLogin(userName, passWord);
            if (loginInfo != null) {
                SharedPreferences.Editor editor2 = shared.edit();
                editor2.putString("userName", userName).putString("passWord", passWord);
                editor2.apply();
                handler.complete(loginInfo.getUserInfoStr());
            } else {
                handler.complete("");
            }
        }
    }


    @JavascriptInterface
    public void getLocationInfo(Object nsString) {
        Log.i("JsApi", "amap location");
        // Only starts the location request; nothing goes back to the page from here.
        Location.startLocation(mCtx);
    }

    @JavascriptInterface
    public void closeApp(Object nsString) {
        Log.i("JsApi", "close app");
        // Ends the whole process rather than finishing one activity.
        System.exit(0);
    }

    @JavascriptInterface
    public void weixinLogin(Object nsString) {
        Log.i("JsApi", "weixin login");
        // Creates and registers a WeChat API instance on every call, then sends an authorization
        // request for the user-info scope.
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID", false);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // 用于保持请求和回调的状态，授权请求后原样带回给第三方。
        req.state = "adcar";
        msgApi.sendReq(req);
    }

    @JavascriptInterface
    public void weixinShare(Object json) {
        // The argument is parsed as JSON text with link, title, desc, type and imgUrl fields; any
        // missing field reads as null.
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(json.toString());
        String link = jsonObject.getString("link");
        String title = jsonObject.getString("title");
        String desc = jsonObject.getString("desc");
        String type = jsonObject.getString("type");
        String imgUrl = jsonObject.getString("imgUrl");
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(mCtx, "YOUR_WECHAT_APP_ID", false);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = link;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // The thumbnail is fetched synchronously by returnBitMap only when imgUrl is non-empty,
        // and a null bitmap from a failed fetch is passed on as is.
        if(!StringUtils.isEmpty(imgUrl)){
            msg.setThumbImage(returnBitMap(imgUrl));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // A type of "0" sends to a chat session; any other value, including null, posts to the
        // timeline.
        if (type != null && type.equals("0")) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        msgApi.sendReq(req);
    }

    @JavascriptInterface
    public void qqShare(Object json) {
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(json.toString());
        String link = jsonObject.getString("link");
        String title = jsonObject.getString("title");
        String desc = jsonObject.getString("desc");
        String imgUrl = jsonObject.getString("imgUrl");

        // QQ sharing reads the same JSON fields except type. It passes req_type 1 as the share
        // type, and the listener ignores completion, error and cancel.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mCtx);
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", link);
        params.putString("imageUrl", imgUrl);
        params.putString("appName", "车享未来");

        mTencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
            }

            @Override
            public void onError(UiError uiError) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Downloads an image with HttpURLConnection and decodes it. Returns null for a malformed URL,
     * and also when the connection or the decoding fails. The stream is closed by
     * try-with-resources, and the connection is disconnected in finally even when decoding throws.
     */
    public Bitmap returnBitMap(String url){
        URL imageUrl = null;
        Bitmap bitmap = null;
        try{
            imageUrl = new URL(url);
        }catch(MalformedURLException e){
            e.printStackTrace();
            return null;
        }
        try{
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds a transaction id by appending the current time in milliseconds. For example, type
     * "webpage" at time 12345 gives "webpage12345", and an empty or null type gives just "12345".
     */
    private String buildTransaction(final String type) {
        return TextUtils.isEmpty(type) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
