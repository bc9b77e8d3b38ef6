package com.galsatia.kaifadaobao.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.CommonUtil;
import com.galsatia.kaifadaobao.utils.SPUtil;

import org.json.JSONObject;

/**
 * 登陆: the server's answer is kept in SharedPreferences "login" as userId and mobile
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText mobileEdit = (EditText) findViewById(R.id.mobile);
        final EditText passwordEdit = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = mobileEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
                } else if (!CommonUtil.isMobile(mobile)) {
                    Toast.makeText(LoginActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                } else {
                    HttpUtils.loadDataPost("login", new MyAsyncHttpResponseHandler(LoginActivity.this, true) {
                        @Override
                        public void onMySuccess(JSONObject object) {
                            SPUtil.put("login", "userId", object.optString("Userid"));
                            SPUtil.put("login", "mobile", mobile);
                            Toast.makeText(LoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, HttpUtils.getRequestParams("mobile", mobile, "password", password));
                }
            }
        });
    }
}
