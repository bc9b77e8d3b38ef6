/*
 * Checks the news tab of the main screen: the order of the category tabs, the first category's
 * rows, banner and load-more footer, a category without pictures, paging and pull-to-refresh, the
 * cached list, row taps, and the topic fragment. Each test starts from TestUtil.startMain, which
 * returns once the list holds more than its two header positions. Adapter positions are offset by
 * those two headers, so tap and the type loop add 2, and rows() subtracts headers and footers to
 * count content rows. Tests that point the server property at an unreachable port rely on the next
 * setUp putting the real address back.
 */
package com.galsatia.kaifadaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.galsatia.kaifadaobao.activity.MainActivity;
import com.galsatia.kaifadaobao.activity.WebActivity;
import com.galsatia.kaifadaobao.fragment.NewsSecondFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private MainActivity main;
    /**
     * The list of the first category page, found on the main screen.
     */
    private ListView listView;

    @Before
    public void setUp() throws Exception {
        main = TestUtil.startMain();
        listView = (ListView) main.findViewById(R.id.listView);
    }

    /**
     * Content rows only; for example 7 rows on the first page, 13 and 16 after two load-more
     * steps.
     */
    private int rows() {
        return listView.getAdapter().getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
    }

    /**
     * Adding 2 skips the header positions, so tap(0) clicks adapter position 2, the top news row.
     */
    private Intent tap(int row) {
        listView.performItemClick(null, row + 2, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tabsAreSortedWithAllNewsFirstAndSwitch() {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        // The all-news tab comes first, followed by the three categories the server sends.
        String[] names = {"新闻", "本地", "体育", "财经"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText());
        }
        // Switching to the mine tab shows the login row and hides the category tabs.
        main.findViewById(R.id.tabMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.loginLayout).isShown());
        assertTrue(!main.findViewById(R.id.tabLayout).isShown());
    }

    @Test
    public void listShowsTopNewsRowTypesAdsAndBanner() {
        ListAdapter adapter = listView.getAdapter();
        // top news, four news, an ad, the fifth news
        int[] types = {0, 0, 1, 2, 3, -1, 0};
        assertEquals(types.length, rows());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(i + 2));
            // Building each row's view checks that every row type can be bound.
            adapter.getView(i + 2, null, listView);
        }
        // Only the first row, the top news, shows the top icon; the next row keeps its space but
        // hides it.
        assertEquals(View.VISIBLE, adapter.getView(2, null, listView).findViewById(R.id.topIcon).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getView(3, null, listView).findViewById(R.id.topIcon).getVisibility());
        // Five banner dots, and one footer, the load-more row.
        assertEquals(5, ((RadioGroup) main.findViewById(R.id.group)).getChildCount());
        assertEquals(1, listView.getFooterViewsCount());
    }

    @Test
    public void categoryWithoutPicturesHasNoBannerNorLoadMore() throws Exception {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3);
        final View v = fragment("2").getView();
        // The fragment loads its own list, so the wait runs until it holds more than its header
        // positions.
        TestUtil.waitFor(() -> ((ListView) v.findViewById(R.id.listView)).getAdapter().getCount() > 2);
        assertEquals(View.GONE, v.findViewById(R.id.viewPager).getVisibility());
        assertEquals(0, ((ListView) v.findViewById(R.id.listView)).getFooterViewsCount());
    }

    /**
     * Searches the child fragments of the first fragment on the main screen by classId argument;
     * returns null when none matches.
     */
    private Fragment fragment(String classId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (classId.equals(f.getArguments().getString("classId"))) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void loadMoreAppendsPagesAndPullRefreshesFirstPage() throws Exception {
        String server = System.getProperty("kaifadaobao.server");
        // The first load-more goes to a port that refuses connections, so it fails with the
        // network-failure toast, and then the real address is put back.
        System.setProperty("kaifadaobao.server", "http://127.0.0.1:1/");
        listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView).performClick();
        TestUtil.waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("kaifadaobao.server", server);
        // the failed page is asked for again
        for (int expected : new int[]{13, 16}) {
            final int rows = expected;
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(adapter.getCount() - 1, null, listView).performClick();
            TestUtil.waitFor(() -> rows() == rows);
            // Every row of the grown list can still be bound.
            for (int i = 2; i < adapter.getCount() - 1; i++) {
                assertNotNull(adapter.getView(i, null, listView));
            }
        }
        ListAdapter adapter = listView.getAdapter();
        // One more click finds no further page: the no-more-data toast appears and the count stays
        // at 16.
        adapter.getView(adapter.getCount() - 1, null, listView).performClick();
        TestUtil.waitFor(() -> "已无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(16, rows());

        long t = SystemClock.uptimeMillis();
        // A 300-pixel downward drag on the list pulls to refresh, which reloads the first page and
        // brings the count back to 7.
        listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300, 0));
        listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300, 0));
        TestUtil.waitFor(() -> rows() == 7);
    }

    @Test
    public void cachedListIsShownWithoutRequest() {
        // No request can succeed, so a second main screen can only fill its list from the cache;
        // one second of looper time replaces waitFor.
        System.setProperty("kaifadaobao.server", "http://127.0.0.1:1/");
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView cached = (ListView) again.findViewById(R.id.listView);
        // the cache holds news and ads, not top news
        assertEquals(6, cached.getAdapter().getCount() - 2);
    }

    @Test
    public void bannerScrollsEverySixSecondsAndDotsFollow() {
        ViewPager banner = (ViewPager) listView.findViewById(R.id.viewPager);
        RadioGroup group = (RadioGroup) main.findViewById(R.id.group);
        int item = banner.getCurrentItem();
        // Six seconds of main-looper time move the banner on by one page, and the checked dot is
        // that page modulo the five dots, e.g. page 0 goes to 1 and checks dot 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(item + 1, banner.getCurrentItem());
        assertEquals(group.getChildAt((item + 1) % 5).getId(), group.getCheckedRadioButtonId());
        // Clicking a banner page starts an article with a newsid.
        banner.getChildAt(0).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity().getStringExtra("newsid"));
    }

    @Test
    public void rowTapsOpenArticleOrAd() {
        // Row 0 is the top news and opens an article page; row 5 is the ad, which opens a details
        // page at the ad URL.
        Intent news = tap(0);
        assertEquals(WebActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("1", news.getStringExtra("newsid"));
        assertEquals("http://app.portal.example/s/news_article/1", news.getStringExtra("url"));
        assertEquals("城区新建三座公园", news.getStringExtra("content"));
        Intent ad = tap(5);
        assertEquals("详情", ad.getStringExtra("title"));
        assertEquals("http://app.example/s/ad/1", ad.getStringExtra("url"));
    }

    @Test
    public void topicListLoadsAndEmptyTopicToasts() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The dialog shown before the fragment exists, kept so the wait below can tell the topic's
        // own loading dialog apart from it.
        final Dialog mainLoading = ShadowDialog.getLatestDialog();
        final NewsSecondFragment topic = topic(host, "1");
        // the answer comes while the list's view is gone, and shows when the view is back
        host.getSupportFragmentManager().beginTransaction().detach(topic).commitNow();
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != mainLoading && shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        host.getSupportFragmentManager().beginTransaction().attach(topic).commitNow();
        // Five adapter entries, and the one at position 2 starts a page with ztnewsid 13.
        TestUtil.waitFor(() -> ((ListView) topic.getView().findViewById(R.id.listView)).getAdapter().getCount() == 5);
        ((ListView) topic.getView().findViewById(R.id.listView)).performItemClick(null, 2, 0);
        assertEquals("13", shadowOf(host).getNextStartedActivity().getStringExtra("ztnewsid"));
        // Topic 9 has no items, so only the empty-data toast follows.
        topic(host, "9");
        TestUtil.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * commitNow makes the fragment's view exist on return; the arguments give the topic id and set
     * isFirst to true.
     */
    private NewsSecondFragment topic(FragmentActivity host, String ztId) {
        NewsSecondFragment fragment = new NewsSecondFragment();
        Bundle args = new Bundle();
        args.putString("ztId", ztId);
        args.putBoolean("isFirst", true);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}
