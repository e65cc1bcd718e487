// Stand-in for DSBridge's DWebView (no registry serves DSBridge for Android): a WebView that speaks the
// protocol of the npm package dsbridge 3.1.4, whose dist/dsbridge.js the page loads.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    @JavascriptInterface
    public String call(String methodName, String argStr) {
        int dot = methodName.lastIndexOf('.');
        Object target = javascriptObjects.get(dot < 0 ? "" : methodName.substring(0, dot));
        String name = methodName.substring(dot + 1);
        try {
            JSONObject args = new JSONObject(argStr);
            Object data = args.opt("data");
            final String callback = args.optString("_dscbstub", null);
            for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Object result = method.getParameterTypes().length == 2
                        ? method.invoke(target, data, (CompletionHandler<Object>) value -> evaluate(
                                "window." + callback + ".apply(null," + new JSONArray(Arrays.asList(value)) + ");delete window." + callback))
                        : method.invoke(target, data);
                return new JSONObject().put("code", 0).put("data", result).toString();
            }
        } catch (Exception e) {
            Log.e("DWebView", methodName, e);
        }
        return "{\"code\":-1}";
    }

    /**
     * This stub sends calls at once with no return callback, unlike DSBridge, which queues them
     * until the page's dsbridge is ready.
     */
    public void callHandler(String method, Object[] args) {
        evaluate("window._handleMessageFromNative({method:" + JSONObject.quote(method)
                + ",data:" + JSONObject.quote(new JSONArray(Arrays.asList(args)).toString()) + "})");
    }

    private void evaluate(final String script) {
        mainHandler.post(() -> evaluateJavascript(script, null));
    }
}
