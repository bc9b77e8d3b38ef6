package com.galsatia.kaifadaobao.activity;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.galsatia.kaifadaobao.utils.PictureUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 新闻报料 on Android 4.4, whose WebView opens no file chooser: the page calls
 * android.choosePicture() and gets the picture back through its function setPicture(dataUrl).
 */
public class NewsReportActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.addJavascriptInterface(new PictureInterface(), "android");
    }

    public class PictureInterface {
        @JavascriptInterface
        public void choosePicture() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PictureUtil.getInstance().showChoosePictureDialog(NewsReportActivity.this);
                }
            });
        }
    }

    @Override
    protected void onPictureResult(File file) {
        if (file == null) {
            return;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        webView.loadUrl("javascript:setPicture('data:image/jpeg;base64,"
                + Base64.encodeToString(bytes, Base64.NO_WRAP) + "')");
    }
}
