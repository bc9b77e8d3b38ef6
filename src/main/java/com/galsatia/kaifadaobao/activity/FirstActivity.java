package com.galsatia.kaifadaobao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.CommonUtil;

import org.json.JSONObject;

/**
 * 启动页: loads the news categories, shows the start ad, then opens the main screen. Opened from
 * the main screen's ad button it only shows the ad and closes.
 */
public class FirstActivity extends Activity {

    private ImageView adImage;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adImage = new ImageView(this);
        adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adImage.setImageResource(R.mipmap.logo120);
        setContentView(adImage);
        final boolean isFromMain = getIntent().getBooleanExtra("isfromMainAct", false);
        HttpUtils.loadDataGet("newsclass", new MyAsyncHttpResponseHandler(this, false) {
            @Override
            public void onMySuccess(final JSONObject object) {
                JSONObject ad = object.optJSONObject("Startad");
                if (ad != null) {
                    CommonUtil.loadImage(FirstActivity.this, adImage,
                            "http://app.portal.example" + ad.optString("Adfile"), R.mipmap.logo120);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFromMain) {
                            startActivity(new Intent(FirstActivity.this, MainActivity.class)
                                    .putExtra("newsClass", object.optJSONArray("Newsclass").toString()));
                        }
                        finish();
                    }
                }, 2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
