package com.galsatia.kaifadaobao.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求: each action is requested at the server address followed by the action's name.
 * The address is the system property "kaifadaobao.server", by default the app's own server.
 */
public class HttpUtils {

    private static AsyncHttpClient client = new AsyncHttpClient();

    private static String getUrl(String action) {
        return System.getProperty("kaifadaobao.server", "http://app.example/app/") + action;
    }

    /**
     * @param keyValues 参数名和参数值依次排列
     */
    public static RequestParams getRequestParams(String... keyValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    public static void loadDataGet(String action, AsyncHttpResponseHandler handler, String... keyValues) {
        client.get(getUrl(action), getRequestParams(keyValues), handler);
    }

    public static void loadDataPost(String action, AsyncHttpResponseHandler handler, RequestParams params) {
        client.post(getUrl(action), params, handler);
    }
}
