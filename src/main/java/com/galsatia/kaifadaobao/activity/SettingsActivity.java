package com.galsatia.kaifadaobao.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.CommonUtil;
import com.galsatia.kaifadaobao.utils.PictureUtil;
import com.galsatia.kaifadaobao.utils.SPUtil;

import org.json.JSONObject;

/**
 * 设置: clear the cache, check for updates, log out
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.clearCache).setOnClickListener(this);
        findViewById(R.id.checkUpdate).setOnClickListener(this);
        View logout = findViewById(R.id.logout);
        logout.setOnClickListener(this);
        logout.setVisibility(TextUtils.isEmpty(SPUtil.get("login", "userId", "")) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearCache:
                CommonUtil.getInstance().showConfirmDialog(this, "确定清除缓存吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PictureUtil.getInstance().clearCache();
                        SPUtil.getSp("cache").edit().clear().commit();
                        Toast.makeText(SettingsActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
                    }
                }, null);
                break;
            case R.id.checkUpdate:
                HttpUtils.loadDataGet("version", new MyAsyncHttpResponseHandler(this, true) {
                    @Override
                    public void onMySuccess(JSONObject object) {
                        if (object.optString("Version").equals(CommonUtil.getClientVersion(SettingsActivity.this))) {
                            Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                        } else {
                            CommonUtil.getInstance().updateAPKDialog(object.optString("Content"),
                                    object.optString("Url"), SettingsActivity.this, object.optInt("Isforce") == 1);
                        }
                    }
                });
                break;
            case R.id.logout:
                CommonUtil.getInstance().showConfirmDialog(this, "确定退出登陆吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SPUtil.getSp("login").edit().clear().commit();
                        finish();
                    }
                }, null);
                break;
        }
    }
}
