/*
 * Lets native code call JavaScript handlers that the loaded page registered on a DWebView. Each
 * method invokes one named handler with a one-element string array, using an empty string where no
 * data goes. A web view must be set through a constructor or setWebView before any call.
 */
package cn.welvono.adcar;

import android.support.annotation.RequiresApi;

import wendu.dsbridge.DWebView;

public class ApiJs {
    private DWebView webView;

    /**
     * Leaves webView null until setWebView is called.
     */
    public ApiJs() {

    }


    public ApiJs(DWebView webView) {
        this.webView = webView;
    }

    public void setWebView(DWebView webView) {
        this.webView = webView;
    }

    /**
     * 关闭当前页面
     */
    @RequiresApi(api = 19)
    public void closePage() {
        webView.callHandler("closePage", new String[]{""});
    }

    /**
     * 推送消息给页面
     */
    @RequiresApi(api = 19)
    public void pushMessage(String message) {
        webView.callHandler("pushMessage", new String[]{message});
    }

    /**
     * 向JS 传值
     */
    @RequiresApi(api = 19)
    public void gpsLocationInfo(String message) {
        webView.callHandler("gpsLocationInfo", new String[]{message});
    }

    @RequiresApi(api = 19)
    public void weixinLoginCall(String message) {
        webView.callHandler("weixinLoginCall", new String[]{message});
    }

    @RequiresApi(api = 19)
    public void touchLeft() {
        webView.callHandler("touchLeft", new String[]{""});
    }





}
