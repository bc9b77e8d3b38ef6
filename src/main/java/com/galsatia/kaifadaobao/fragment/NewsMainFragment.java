/*
 * Shows a tab strip and pager with one NewsSecondFragment per news category, built from the JSON
 * in the "newsClass" argument. loadData, reached through BaseFragment.initData and therefore run
 * at most once, sorts the categories by Sortid. When the "isFirst" argument is set, it also puts
 * an extra entry first. It then creates one child page per category, refreshes the adapter and
 * labels the tabs. Child pages load lazily: selecting a page calls its initData.
 */
package com.galsatia.kaifadaobao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsatia.kaifadaobao.R;
import com.galsatia.kaifadaobao.activity.FirstActivity;
import com.galsatia.kaifadaobao.utils.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsMainFragment extends BaseFragment {

    private View v;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The category objects in tab order; index i matches fragments.get(i) and tab i.
     */
    private ArrayList<JSONObject> array = new ArrayList<>();
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private FragmentStatePagerAdapter adapter;
    private TextView adBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (v != null) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            return v;
        } else {
            // The view is cached like in MineFragment, so the pager and the adapter are built only
            // once.
            v = inflater.inflate(R.layout.frg_main_news, container, false);
            viewPager = (ViewPager) v.findViewById(R.id.viewPager);
            tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }

                @Override
                public int getItemPosition(Object object) {
                    // POSITION_NONE makes the pager drop and rebuild its pages on
                    // notifyDataSetChanged, so the list filled in loadData replaces the empty
                    // starting set.
                    return FragmentStatePagerAdapter.POSITION_NONE;
                }
            };
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // BaseFragment.initData's flag keeps a reselected tab from loading again.
                    fragments.get(position).initData();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            viewPager.setAdapter(adapter);
            // Only an instance with isFirst loads during view creation; otherwise the pager stays
            // empty until initData is called on this fragment.
            if (getArguments().getBoolean("isFirst"))
                initData();
            adBtn = (TextView) v.findViewById(R.id.adBtn);
            adBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), FirstActivity.class).putExtra("isfromMainAct", true));
                }
            });
            // The ad button is shown only on the isFirst instance.
            if (getArguments().getBoolean("isFirst")) {
                adBtn.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    @Override
    protected void loadData(boolean needDialog) {
        try {
            array = CommonUtil.sort(new JSONArray(getArguments().getString("newsClass")), "Sortid", false);
            if (getArguments().getBoolean("isFirst")) {
                // The extra entry is inserted after sorting, so it stays at index 0 whatever its
                // Sortid; its page gets classId "-1".
                array.add(0, new JSONObject("{\"Classname\": \"新闻\",\"Sortid\": -1,\"Id\": -1}"));
            }
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.get(i);
                Bundle bundle = new Bundle();
                bundle.putString("classId", object.optString("Id"));
                // Only index 0 is marked isFirst. For example, three categories with isFirst give
                // four pages, and only the extra first page is marked.
                if (i == 0) {
                    bundle.putBoolean("isFirst", true);
                }
                NewsSecondFragment fragment = new NewsSecondFragment();
                fragment.setArguments(bundle);
                // The list is only appended to and never cleared, which is correct because
                // loadData runs once per instance.
                fragments.add(fragment);
            }
            adapter.notifyDataSetChanged();
            // Tabs are set up after the adapter refresh, so their count matches the pages; the
            // titles are set next because the adapter supplies no page titles.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < array.size(); i++) {
                tabLayout.getTabAt(i).setText(array.get(i).optString("Classname"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
