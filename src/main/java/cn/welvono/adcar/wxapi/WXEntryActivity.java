/*
 * Receives WeChat's callbacks: the SDK object made in onCreate parses the launching intent and
 * calls onReq or onResp, and the activity finishes at once if the intent is not one it handles.
 * For a login answer (SendAuth.Resp), the error code, code and state go as a JSON string to
 * ApiJs.weixinLoginCall for MainActivity.currentWebView.
 */
package cn.welvono.adcar.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.welvono.adcar.ApiJs;
import cn.welvono.adcar.MainActivity;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            JSONObject result = new JSONObject();
            result.put("errCode", resp.errCode);
            result.put("code", ((SendAuth.Resp) resp).code);
            result.put("state", ((SendAuth.Resp) resp).state);
            new ApiJs(MainActivity.currentWebView).weixinLoginCall(result.toJSONString());
        }
        // Every response finishes the activity, not only login answers.
        finish();
    }
}
