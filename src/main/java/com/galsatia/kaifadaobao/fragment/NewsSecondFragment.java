/*
 * Shows a paged news list for one category (classId) or one topic (ztId), with a swiping banner of
 * block news above it. onCreateView reads the arguments, builds the list, the banner and their
 * adapters over four shared JSON arrays, then calls setView to match the banner, its dots and the
 * load-more switch to those arrays. The arrays come either from a cache keyed by classId or from
 * loadData. On page 1, loadData's response handler replaces the arrays; on later pages it only
 * appends news, and then it refreshes the views. A Handler message loop started in setView turns
 * the banner every six seconds until onDestroyView stops it and clears the view fields.
 */
package com.galsatia.kaifadaobao.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.activity.WebActivity;
import com.galsatia.kaifadaobao.net.HttpUtils;
import com.galsatia.kaifadaobao.net.MyAsyncHttpResponseHandler;
import com.galsatia.kaifadaobao.utils.CommonUtil;
import com.galsatia.kaifadaobao.utils.SPUtil;
import com.galsatia.kaifadaobao.utils.ViewHolder;
import com.galsatia.kaifadaobao.widget.XListView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsSecondFragment extends BaseFragment {
    private XListView listView;
    private ViewPager viewPager;
    private RadioGroup group;
    private String classId, ztId;
    private PagerAdapter pagerAdapter;
    private BaseAdapter listAdapter;
    /**
     * The four arrays are the adapters' only data source and are read on every adapter call.
     * newsArray is grown in place by later pages. The other three are swapped whole on page 1.
     */
    private JSONArray newsArray = new JSONArray();
    private JSONArray blockArray = new JSONArray();
    private JSONArray newsAdArray = new JSONArray();
    private JSONArray topNewsArray = new JSONArray();
    private boolean isFirstFrg;
    /**
     * curPage is 1-based and is sent as the pg parameter. pageSize is the threshold setView uses
     * to allow load-more, and a page-1 response may override it.
     */
    private int curPage = 1;
    private int pageSize = 20;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each auto-scroll message moves the banner one page forward and queues the next one
            // 6000 ms later. setView sends the first, so the loop keeps running until
            // onDestroyView removes pending messages.
            if (msg.what == 0) {
                // The item index only grows, which is safe because getCount reports 200000
                // whenever the banner has more than one item.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                handler.sendEmptyMessageDelayed(0, 6000);
            }
        }
    };

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // classId and ztId choose the endpoint and the click extras. When both are set, classId
        // wins in every branch below.
        classId = getArguments().getString("classId");
        ztId = getArguments().getString("ztId");
        isFirstFrg = getArguments().getBoolean("isFirstFrg");

        View v = inflater.inflate(R.layout.frg_second_news, null);
        View headView = inflater.inflate(R.layout.list_head_layout, null);
        listView = (XListView) v.findViewById(R.id.listView);
        // Because this head view sits above the data, list positions are shifted relative to
        // getJSONObject indices (see onItemClick).
        listView.addHeaderView(headView);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1, so onMySuccess replaces the arrays instead
                // of appending.
                curPage = 1;
                loadData(false);
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request, and onMySuccess or onFailure rolls it
                // back when the page comes back empty or not at all.
                curPage++;
                loadData(false);
            }
        });
        viewPager = (ViewPager) headView.findViewById(R.id.viewPager);
        group = (RadioGroup) headView.findViewById(R.id.group);
        // The dots are rebuilt from blockArray by setView, so any dots coming from the layout are
        // dropped here.
        group.removeAllViews();

        pagerAdapter = new PagerAdapter() {
            // A large count lets the banner loop when there is more than one block item
            @Override
            public int getCount() {
                return blockArray.length() > 1 ? 200000 : 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = null;
                // An item view is only built when blocks exist. Its index is taken modulo the
                // block count, so item 7 of 3 blocks shows block 1.
                if (blockArray.length() > 0) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.viewpage_item, null);
                    final JSONObject object = blockArray.optJSONObject(position % blockArray.length());
                    ImageView imageView = (ImageView) v.findViewById(R.id.image);
                    TextView titleText = (TextView) v.findViewById(R.id.title);
                    titleText.setText(object.optString("Title"));
                    String url = "http://app.portal.example" + object.optString("Picsmall");
                    CommonUtil.loadImage(getActivity(), imageView, url);
                    container.addView(v);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = null;
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            // The banner item opens the article in WebActivity. The extra key
                            // tells the target whether the id is a news id (newsid) or a topic
                            // news id (ztnewsid).
                            if (!TextUtils.isEmpty(classId)) {
                                url = "http://app.portal.example/s/news_article/" + object.optString("Id");
                                intent.putExtra("newsid", object.optString("Id"));
                            } else if (!TextUtils.isEmpty(ztId)) {
                                url = "http://app.portal.example/s/news_article/" + object.optString("Id");
                                intent.putExtra("ztnewsid", object.optString("Id"));
                            }
                            startActivity(intent.putExtra("url", url));
                        }
                    });
                }
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes ViewPager drop and rebuild every page on
                // notifyDataSetChanged, so new block data shows up in the pages already created.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getChildAt returns null for an index out of range, including -1. So with no
                // blocks, or with fewer dots than the position maps to, no dot is checked.
                View v = group.getChildAt(blockArray.length() > 0 ?
                        position % blockArray.length() : -1);
                if (v != null) {
                    group.check(group.getChildAt(position % blockArray.length()).getId());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count is news plus top news plus one ad after every four news, as
                // getJSONObject places them. For example, 10 news, 2 top and 5 ads give
                // 10 + 2 + min(2, 5) = 14 rows.
                return newsArray.length() + topNewsArray.length() +
                        Math.min(newsArray.length() / 4, newsAdArray.length());
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getItemViewType(int position) {
                JSONObject object = getJSONObject(position);
                // Ads carry no Showtype, so an empty value maps them to type -1. News rows use
                // their numeric Showtype from 0 to 3.
                return TextUtils.isEmpty(object.optString("Showtype")) ? -1 : object.optInt("Showtype");
            }

            @Override
            public int getViewTypeCount() {
                return 4;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A new row view is inflated only when none is recycled. Types -1, 1 and 3
                    // share the type1 layout and differ only in what the switch below fills in.
                    switch (getItemViewType(position)) {
                        case -1:
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item_type1, null);
                            break;
                        case 0:
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item_type0, null);
                            break;
                        case 1:
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item_type1, null);
                            break;
                        case 2:
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item_type2, null);
                            break;
                        case 3:
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.news_list_item_type1, null);
                            break;
                        default:
                            break;
                    }
                }
                JSONObject object = getJSONObject(position);
                // The ids image, title and time are looked up in every layout, so each layout used
                // here must contain all three.
                ImageView imageView = ViewHolder.get(convertView, R.id.image);
                TextView titleText = ViewHolder.get(convertView, R.id.title);
                TextView timeText = ViewHolder.get(convertView, R.id.time);
                timeText.setText(CommonUtil.formatTime(object.optString("Edittime")));
                titleText.setText(object.optString("Title"));

                String url = "http://app.portal.example" + object.optString("Picsmall");

                switch (getItemViewType(position)) {
                    case 0:
                        CommonUtil.loadImage(getActivity(), imageView, url, R.mipmap.news_item_default);
                        TextView topIcon = ViewHolder.get(convertView, R.id.topIcon);
                        // The istop flag is set by onMySuccess on every top-news entry, so only
                        // those rows show the top icon.
                        if (object.optBoolean("istop")) {
                            topIcon.setVisibility(View.VISIBLE);
                        } else {
                            topIcon.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1:
                        // Type-1 rows show only a wide image. Title and time are hidden, and a
                        // long placeholder is used.
                        titleText.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        CommonUtil.loadImage(getActivity(), imageView, url, R.mipmap.default_long);
                        break;
                    case 2:
                        CommonUtil.loadImage(getActivity(), imageView, url, R.mipmap.news_item_default);
                        ImageView imageView2 = ViewHolder.get(convertView, R.id.image2);
                        ImageView imageView3 = ViewHolder.get(convertView, R.id.image3);
                        String url2 = "http://app.portal.example" + object.optString("Picsmall2");
                        String url3 = "http://app.portal.example" + object.optString("Picsmall3");
                        CommonUtil.loadImage(getActivity(), imageView2, url2, R.mipmap.news_item_default);
                        CommonUtil.loadImage(getActivity(), imageView3, url3, R.mipmap.news_item_default);
                        break;
                    case 3:
                        CommonUtil.loadImage(getActivity(), imageView, url, R.mipmap.default_long);
                        break;
                    case -1:
                        // Ad rows take their image from Adfile instead of Picsmall. Their title
                        // and time are set from the ad fields but then hidden.
                        url = "http://app.portal.example" + object.optString("Adfile");
                        titleText.setText(object.optString("Addes"));
                        timeText.setText(object.optString("Addtime"));
                        titleText.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        CommonUtil.loadImage(getActivity(), imageView, url, R.mipmap.default_long);
                        break;
                }
                return convertView;
            }
        };

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                String url = null;
                // Subtracting 2 assumes two rows come before the first data row. Position 2 then
                // maps to index 0 of getJSONObject.
                JSONObject object = getJSONObject(position - 2);
                // A Showtype marks a news row, which opens the article page. A row without one is
                // an ad and opens its Adlink with a fixed title.
                if (!TextUtils.isEmpty(object.optString("Showtype"))) {
                    if (!TextUtils.isEmpty(classId)) {
                        url = "http://app.portal.example/s/news_article/" + object.optString("Id");
                        intent.putExtra("newsid", object.optString("Id"));
                    } else if (!TextUtils.isEmpty(ztId)) {
                        url = "http://app.portal.example/s/news_article/" + object.optString("Id");
                        intent.putExtra("ztnewsid", object.optString("Id"));
                    }
                    intent.putExtra("content", object.optString("Title"));
                } else {
                    url = object.optString("Adlink");
                    intent.putExtra("title", "详情");
                }
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        // With isFirst set, the data is loaded right away. Otherwise setView below only shows what
        // the arrays already hold.
        if (getArguments().getBoolean("isFirst")) {
            initData();
        }

        setView();

        return v;
    }

    // Top news come first; after them every fifth entry is an ad while ads remain
    private JSONObject getJSONObject(int position) {
        JSONObject object;
        if (position >= topNewsArray.length()) {
            position -= topNewsArray.length();
            if (newsAdArray != null) {
                if ((position / 5) >= newsAdArray.length()) {
                    object = newsArray.optJSONObject(position - newsAdArray.length());
                } else {
                    if ((position - 4) % 5 == 0)
                        object = newsAdArray.optJSONObject((position - 4) / 5);
                    else {
                        object = newsArray.optJSONObject(position - position / 5);
                    }
                }
            } else {
                object = newsArray.optJSONObject(position);
            }
        } else {
            object = topNewsArray.optJSONObject(position);
        }
        return object;
    }

    private void saveDataToSP() {
        // News, block and ad arrays are stored under keys suffixed with classId, so each category
        // has its own cache entry.
        SPUtil.put("cache", "newsArray" + classId, newsArray.toString());
        SPUtil.put("cache", "blockArray" + classId, blockArray.toString());
        SPUtil.put("cache", "newsAdArray" + classId, newsAdArray.toString());
    }

    private boolean getDataFromSP() {
        // The news key alone decides whether a cache exists. If any stored array fails to parse,
        // false is returned and initData falls back to the network.
        if (SPUtil.getSp("cache").contains("newsArray" + classId)) {
            try {
                newsArray = new JSONArray(SPUtil.get("cache", "newsArray" + classId, "[]"));
                blockArray = new JSONArray(SPUtil.get("cache", "blockArray" + classId, "[]"));
                newsAdArray = new JSONArray(SPUtil.get("cache", "newsAdArray" + classId, "[]"));
                return true;
            } catch (JSONException ex) {

            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping queued message 0 ends the banner loop. Clearing the view fields makes setView
        // and onFinish return early for answers that arrive after the view is gone.
        handler.removeMessages(0);
        listView = null;
        viewPager = null;
        group = null;
    }

    /**
     * isPic starts as "0" and keeps the last value a category response gave. Topic (ztId)
     * responses never change it.
     */
    private String isPic = "0";

    @Override
    public void initData() {
        // hasInit makes the cache-or-network load run once while the flag stays set. A cache hit
        // only redraws and makes no request.
        if (!hasInit) {
            hasInit = true;
            if (!getDataFromSP()) {
                loadData(true);
            } else {
                setView();
            }
        }
    }

    private RadioButton getRadioButton() {
        // Each dot is a 6dp square with half that as margin on both sides. It isn't clickable, so
        // only onPageSelected moves the checked dot.
        RadioButton tempButton = new RadioButton(getActivity());
        tempButton.setClickable(false);
        tempButton.setButtonDrawable(android.R.color.transparent);
        int pxSize = CommonUtil.dip2px(getActivity(), 6);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(pxSize, pxSize);
        params.setMargins(pxSize / 2, 0, pxSize / 2, 0);
        tempButton.setLayoutParams(params);
        tempButton.setBackgroundResource(R.drawable.page_point);
        return tempButton;
    }

    @Override
    protected void loadData(boolean needDialog) {
        // needDialog is passed to the response handler. initData asks for a dialog, while pull
        // refresh and load-more don't.
        MyAsyncHttpResponseHandler handler = new MyAsyncHttpResponseHandler(getActivity(), needDialog) {
            @Override
            public void onMySuccess(JSONObject object) {
                JSONArray newsTempArray = null;

                if (!TextUtils.isEmpty(classId)) {
                    newsTempArray = object.optJSONArray("Newslist");
                    // classId "-1" is the all-categories case. It always allows the banner, and it
                    // is sent below as an empty classid.
                    if(classId.equals("-1")){
                        isPic = "1";
                    }
                    else {
                        if(object.optJSONObject("Newsclass") != null){
                            isPic = object.optJSONObject("Newsclass").optString("Ispic");
                        }
                    }

                } else if (!TextUtils.isEmpty(ztId)) {
                    newsTempArray = object.optJSONArray("ZtNewslist");
                }

                JSONArray blockTempArray = object.optJSONArray("Blocknews");
                JSONArray newsAdTempArray = object.optJSONArray("Newsad");
                JSONArray topNewsTempArray = object.optJSONArray("Tjnews");


                if (curPage == 1) {
                    if (newsTempArray != null && newsTempArray.length() > 0) {
                        // An empty or missing news list on page 1 clears the list and shows a
                        // no-data toast.
                        newsArray = newsTempArray;
                    } else {
                        newsArray = new JSONArray();
                        Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
                    }
                    if (blockTempArray != null) {
                        // Block news only replaces the banner when isPic is not "0". An
                        // all-categories request (classId "-1") forces isPic to "1".
                        if(!isPic.equals("0")) {
                            blockArray = blockTempArray;
                        }
                    }
                    // Missing ad or top-news arrays leave the previous ones in place, so older ads
                    // or top news can remain after a refresh.
                    if (newsAdTempArray != null) newsAdArray = newsAdTempArray;
                    if (topNewsTempArray != null) {
                        topNewsArray = topNewsTempArray;
                        try {
                            // Each top-news entry gets istop = true so getView can tell it apart
                            // from ordinary news of the same type.
                            for (int i = 0; i < topNewsArray.length(); i++) {
                                topNewsArray.optJSONObject(i).put("istop", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (object.optInt("Pagesize") > 0) {
                        pageSize = object.optInt("Pagesize");
                    }
                    // setView runs before saveDataToSP, so the new arrays are on screen before
                    // they are cached. Only category pages are cached, because the keys depend on
                    // classId.
                    setView();
                    if (!TextUtils.isEmpty(classId)) {
                        saveDataToSP();
                    }
                    listAdapter.notifyDataSetChanged();
                } else {
                    if (newsTempArray == null || newsTempArray.length() == 0) {
                        curPage--;
                        Toast.makeText(getActivity(), "已无更多数据", Toast.LENGTH_SHORT).show();
                    } else {
                        // Later pages append only news. Blocks, ads and top news stay as page 1
                        // set them.
                        for (int i = 0; i < newsTempArray.length(); i++) {
                            newsArray.put(newsTempArray.optJSONObject(i));
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failed later page rolls the counter back like an empty one.
                if (curPage > 1) curPage--;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Both spinners are stopped after every request, whichever action started it. An
                // answer that comes after the view is gone has no spinners to stop.
                if (listView == null) return;
                listView.stopRefresh();
                listView.stopLoadMore();
                // The refresh time shown is the local time the request finished, whether it
                // succeeded or failed.
                listView.setRefreshTime(" " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            }
        };
        if (!TextUtils.isEmpty(classId)) {
            // The request carries the current curPage. onLoadMore has already advanced it, and
            // onRefresh has reset it to 1.
            HttpUtils.loadDataGet("newslist", handler, "classid"
                    ,"-1".equals(classId) ? "" : classId, "pg", String.valueOf(curPage));
        } else if (!TextUtils.isEmpty(ztId)) {
            HttpUtils.loadDataGet("ztnewslist", handler, "ztid", ztId, "pg", String.valueOf(curPage));
        }
    }

    private void setView() {
        // Without a view there is nothing to show; onCreateView calls this again for a new one.
        if (listView == null) return;
        // Load-more is allowed only while the list holds at least one full page. For example, with
        // pageSize 20, a first page of 15 news disables it.
        if (newsArray.length() >= pageSize) {
            listView.setPullLoadEnable(true);
        } else {
            listView.setPullLoadEnable(false);
        }
        listAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        // The dots are rebuilt on every call, one per block, so their count always equals
        // blockArray's length.
        group.removeAllViews();
        for (int i = 0; i < blockArray.length(); i++) {
            group.addView(getRadioButton());
        }
        if (blockArray.length() > 1) {
            group.setVisibility(View.VISIBLE);
            group.check(group.getChildAt(0).getId());
            // Starting at 100 times the block count puts the banner deep inside the 200000 range,
            // so it can be swiped backward. It also makes position % length equal 0, matching the
            // first dot; for example, 3 blocks start at item 300.
            viewPager.setCurrentItem(blockArray.length() * 100, false);
            // Removing any queued message before sending a new one keeps a single six-second loop
            // running, even though setView is called many times.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 6000);
        } else {
            group.setVisibility(View.GONE);
        }
        if (blockArray.length() > 0) {
            viewPager.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.GONE);
        }
    }
}
