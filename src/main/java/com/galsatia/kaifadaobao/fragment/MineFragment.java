/*
 * Builds the account page once and reuses that view each time the fragment is shown again. On
 * every resume it reads the stored login userId: if one is present it shows the stored mobile
 * value and, while needRefresh is set, fetches the avatar with a "personal" POST; if not, it shows
 * the login prompt and the default image. Clicks go to web pages or activities. Most of them need
 * a non-empty userId and show a toast otherwise. Tapping the login row sets needRefresh again, so
 * the avatar is fetched on the next resume.
 */
package com.galsatia.kaifadaobao.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.activity.FavoriteActivity;
import com.galsatia.kaifadaobao.activity.LoginActivity;
import com.galsatia.kaifadaobao.activity.NewsReportActivity;
import com.galsatia.kaifadaobao.activity.SettingsActivity;
import com.galsatia.kaifadaobao.activity.WebActivity;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.SPUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener{

    private View v;
    private LinearLayout loginLayout;
    private TextView usernameText;
    private ImageView headImage;
    /**
     * Starts true so the first resume with a logged-in user loads the avatar. It is cleared while
     * a fetch is pending or done, and set again by a login-row click or a failed request.
     */
    private boolean needRefresh = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in v. On a later onCreateView it is detached from its old
        // parent first, because a view can have only one parent and adding it again would throw.
        if (v != null) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            return v;
        } else {
            // With a null root, the layout params of the XML root element are not applied against
            // the container.
            v = inflater.inflate(R.layout.frg_mine, null);
            loginLayout = (LinearLayout) v.findViewById(R.id.loginLayout);
            headImage = (ImageView) v.findViewById(R.id.image);
            loginLayout.setOnClickListener(this);
            // The username text is looked up inside loginLayout rather than the whole page.
            usernameText = (TextView) loginLayout.findViewById(R.id.username);

            v.findViewById(R.id.weather).setOnClickListener(this);
            v.findViewById(R.id.collect).setOnClickListener(this);
            v.findViewById(R.id.newsCommit).setOnClickListener(this);
            v.findViewById(R.id.myNews).setOnClickListener(this);
            v.findViewById(R.id.jifen).setOnClickListener(this);
            v.findViewById(R.id.info).setOnClickListener(this);
            v.findViewById(R.id.setting).setOnClickListener(this);
            return v;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The userId is read from the "login" preferences with an empty default; an empty value
        // means logged out.
        final String userId = SPUtil.get("login", "userId", "");
        if (!TextUtils.isEmpty(userId)) {
            usernameText.setText(SPUtil.get("login", "mobile", ""));
            // The flag is cleared before the request is sent, so a resume while the request is
            // pending does not start a second one.
            if (needRefresh) {
                needRefresh = false;
                HttpUtils.loadDataPost("personal", new MyAsyncHttpResponseHandler(getActivity(), false) {
                    @Override
                    public void onMySuccess(JSONObject object) {
                        // The image URL is the fixed host plus the Userlogo path from the Urerreg
                        // object; fit() scales the picture to headImage's bounds.
                        Picasso.with(MineFragment.this.getActivity()).load("http://app.example" + object.optJSONObject("Urerreg").optString("Userlogo")).fit().into(headImage);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The avatar is asked for again on the next resume
                        needRefresh = true;
                    }
                }, HttpUtils.getRequestParams("userid", SPUtil.get("login", "userId", "")));
            }
        } else {
            // Resetting text and image here matters because the cached view may still show an
            // earlier user's name and avatar.
            usernameText.setText("登陆");
            headImage.setImageResource(R.mipmap.default_head);
        }
    }

    @Override
    public void onClick(View v) {
        // The userId is read again on each click, so a login or logout since the last resume is
        // taken into account.
        String userId = SPUtil.get("login", "userId", "");
        switch (v.getId()) {
            case R.id.loginLayout:
                // This is set in both the logged-in and logged-out case, so returning from either
                // the avatar page or the login screen fetches the avatar again.
                needRefresh = true;
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "我的头像").putExtra("url", "http://app.example/s/userphoto?userid=" + userId));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            // The weather page and settings open without a login check; the other entries below
            // need a userId.
            case R.id.weather:
                startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "天气").putExtra("url", "http://app.example/s/weather"));
                break;
            // Favorites, my reports, points and info follow one pattern: open the page with the
            // userId, or show a short toast when it is empty.
            case R.id.collect:
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(getActivity(), FavoriteActivity.class));
                } else {
                    Toast.makeText(getActivity(), "请先登陆", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.newsCommit:
                if (!TextUtils.isEmpty(userId)) {
                    // On API level 19 the report form opens in NewsReportActivity with a different
                    // path; every other level uses WebActivity.
                    if (Build.VERSION.SDK_INT != 19)
                        startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "新闻报料").putExtra("url", "http://app.example/s/baoliao?userid=" + userId));
                    else
                        startActivity(new Intent(getActivity(), NewsReportActivity.class).putExtra("title", "新闻报料").putExtra("url", "http://app.example/s/baoliaoandroid?userid=" + userId));
                } else {
                    Toast.makeText(getActivity(), "请先登陆", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.myNews:
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "我的报料").putExtra("url", "http://app.example/s/baoliaolist?userid=" + userId));
                } else {
                    Toast.makeText(getActivity(), "请先登陆", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.jifen:
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "我的积分").putExtra("url", "http://app.example/s/jifen?userid=" + userId));
                } else {
                    Toast.makeText(getActivity(), "请先登陆", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.info:
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", "我的信息").putExtra("url", "http://app.example/s/userinfo?userid=" + userId));
                } else {
                    Toast.makeText(getActivity(), "请先登陆", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.setting:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }
}
