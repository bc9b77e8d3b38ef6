package com.galsatia.kaifadaobao.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Shows a loading dialog while the request runs when asked to, hands an answer with Status 1 to
 * onMySuccess, and toasts the server's Msg for a refused answer or a message on failure.
 */
public abstract class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    private Context context;
    private boolean needDialog;
    private ProgressDialog dialog;

    public MyAsyncHttpResponseHandler(Context context, boolean needDialog) {
        this.context = context;
        this.needDialog = needDialog;
    }

    public abstract void onMySuccess(JSONObject object);

    @Override
    public void onStart() {
        if (needDialog) {
            dialog = ProgressDialog.show(context, null, "加载中…");
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JSONObject object;
        try {
            object = new JSONObject(new String(responseBody, "UTF-8"));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            Toast.makeText(context, "数据格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        if (object.optInt("Status") == 1) {
            onMySuccess(object);
        } else {
            Toast.makeText(context, object.optString("Msg", "请求失败"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFinish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
