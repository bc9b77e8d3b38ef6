package com.galsatia.kaifadaobao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.CommonUtil;
import com.galsatia.kaifadaobao.utils.SPUtil;
import com.galsatia.kaifadaobao.utils.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏: the logged-in user's favourite news as news rows
 */
public class FavoriteActivity extends AppCompatActivity {

    private JSONArray newsArray = new JSONArray();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return newsArray.length();
            }

            @Override
            public Object getItem(int position) {
                return newsArray.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                int type = newsArray.optJSONObject(position).optInt("Showtype");
                return type == 0 || type == 2 ? type : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int type = getItemViewType(position);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(type == 0 ? R.layout.news_list_item_type0
                            : type == 2 ? R.layout.news_list_item_type2 : R.layout.news_list_item_type1, parent, false);
                }
                JSONObject object = newsArray.optJSONObject(position);
                TextView titleText = ViewHolder.get(convertView, R.id.title);
                TextView timeText = ViewHolder.get(convertView, R.id.time);
                titleText.setText(object.optString("Title"));
                timeText.setText(CommonUtil.formatTime(object.optString("Edittime")));
                ImageView imageView = ViewHolder.get(convertView, R.id.image);
                CommonUtil.loadImage(FavoriteActivity.this, imageView, "http://app.portal.example"
                        + object.optString("Picsmall"), type == 1 ? R.mipmap.default_long : R.mipmap.news_item_default);
                if (type == 0) {
                    ViewHolder.get(convertView, R.id.topIcon).setVisibility(View.INVISIBLE);
                } else if (type == 2) {
                    CommonUtil.loadImage(FavoriteActivity.this, ViewHolder.get(convertView, R.id.image2),
                            "http://app.portal.example" + object.optString("Picsmall2"), R.mipmap.news_item_default);
                    CommonUtil.loadImage(FavoriteActivity.this, ViewHolder.get(convertView, R.id.image3),
                            "http://app.portal.example" + object.optString("Picsmall3"), R.mipmap.news_item_default);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject object = newsArray.optJSONObject(position);
                startActivity(new Intent(FavoriteActivity.this, WebActivity.class)
                        .putExtra("url", "http://app.portal.example/s/news_article/" + object.optString("Id"))
                        .putExtra("newsid", object.optString("Id"))
                        .putExtra("content", object.optString("Title")));
            }
        });
        HttpUtils.loadDataPost("favorite", new MyAsyncHttpResponseHandler(this, true) {
            @Override
            public void onMySuccess(JSONObject object) {
                JSONArray array = object.optJSONArray("Favoritelist");
                if (array == null || array.length() == 0) {
                    Toast.makeText(FavoriteActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                } else {
                    newsArray = array;
                    adapter.notifyDataSetChanged();
                }
            }
        }, HttpUtils.getRequestParams("userid", SPUtil.get("login", "userId", "")));
    }
}
