/*
 * Exercises the "mine" tab of the main screen under Robolectric: the rows shown while logged out,
 * the login form's checks, favourites, the web page's share and collect menu, and the settings
 * screen. setUp starts the app through TestUtil against the local server, then rebuilds
 * MainActivity from the launcher's intent under a kept controller. Tests pause and resume that
 * controller so the tab shows the login state that SPUtil's "login" preferences now hold. The
 * click helper returns the activity a click started, or null, and login and open build that
 * started activity to drive it.
 */
package com.galsatia.kaifadaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsatia.kaifadaobao.activity.FavoriteActivity;
import com.galsatia.kaifadaobao.activity.LoginActivity;
import com.galsatia.kaifadaobao.activity.MainActivity;
import com.galsatia.kaifadaobao.activity.NewsReportActivity;
import com.galsatia.kaifadaobao.activity.SettingsActivity;
import com.galsatia.kaifadaobao.activity.WebActivity;
import com.galsatia.kaifadaobao.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Kept so tests can call pause().resume() on the main screen; the assertions on the user name
     * after login and logout depend on that round trip.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // startMain is used for what it leaves behind: the server running and a launcher intent
        // that carries the categories.
        main = TestUtil.startMain();
        controller = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        // From here on main is the controller's instance, so views found later belong to the
        // activity that gets paused and resumed.
        main = controller.get();
        // Every test starts on the mine tab.
        main.findViewById(R.id.tabMine).performClick();
    }

    /**
     * getNextStartedActivity pops the intent, so each click is read at most once, and null means
     * the click only showed a toast.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns true only when the login activity finished; a refusal leaves it open with a toast,
     * which the callers then read.
     */
    private boolean login(String mobile, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, click(main, R.id.loginLayout)).setup().get();
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Without the reset, a toast from an earlier attempt would end the wait at once.
        ShadowToast.reset();
        login.findViewById(R.id.login).performClick();
        // waitFor runs the main looper, so the server's answer is delivered before either outcome
        // is checked.
        TestUtil.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // Resuming makes the mine tab show the name of the user who just logged in.
        controller.pause().resume();
        return login.isFinishing();
    }

    /**
     * Clicks the row on the main screen, then creates and sets up the activity that the click
     * started.
     */
    private <T extends Activity> T open(Class<T> type, int id) {
        return Robolectric.buildActivity(type, click(main, id)).setup().get();
    }

    @Test
    public void loggedOutRowsAskForLogin() {
        // While logged out, the name row shows the login label, and each of the five member rows
        // starts nothing and toasts the login-first message.
        assertEquals("登陆", ((TextView) main.findViewById(R.id.username)).getText().toString());
        for (int id : new int[]{R.id.collect, R.id.newsCommit, R.id.myNews, R.id.jifen, R.id.info}) {
            ShadowToast.reset();
            assertNull(click(main, id));
            assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
        }
        // The weather and settings rows work without a login.
        Intent weather = click(main, R.id.weather);
        assertEquals("天气", weather.getStringExtra("title"));
        assertEquals(SettingsActivity.class.getName(), click(main, R.id.setting).getComponent().getClassName());
    }

    @Test
    public void loginRefusesBadInputAndStoresUser() throws Exception {
        // Refusals in order: an empty mobile number, a number that fails the format check, then a
        // wrong password; each leaves the login screen open.
        assertFalse(login("", "123456"));
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(login("12345678901", "123456"));
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(login("13800138000", "wrong"));
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(login("13800138000", "123456"));
        // The server's answer for this account stores userId 1001, and the points page URL then
        // carries it as userid.
        assertEquals("1001", SPUtil.get("login", "userId", ""));
        assertEquals("13800138000", ((TextView) main.findViewById(R.id.username)).getText().toString());
        assertEquals("http://app.example/s/jifen?userid=1001", click(main, R.id.jifen).getStringExtra("url"));
        assertEquals(WebActivity.class.getName(), click(main, R.id.newsCommit).getComponent().getClassName());
        // With SDK_INT forced to 19, the news-commit row opens NewsReportActivity instead of
        // WebActivity; finally puts a value back so later tests don't run at 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            assertEquals(NewsReportActivity.class.getName(), click(main, R.id.newsCommit).getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void favouritesAreEmptyUntilNewsIsCollected() throws Exception {
        // This second account starts with no favourites, so the first list shows the empty-data
        // toast.
        login("13900139000", "654321");
        open(FavoriteActivity.class, R.id.collect);
        TestUtil.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
        // Menu item 2 on an article page with newsid 5 collects it for the logged-in user.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("url", "http://app.portal.example/s/news_article/5").putExtra("newsid", "5")).setup().get();
        shadowOf(web).clickMenuItem(2);
        TestUtil.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        final FavoriteActivity favorites = open(FavoriteActivity.class, R.id.collect);
        // The reopened list holds the one collected article, and tapping it starts a page for
        // newsid 5.
        TestUtil.waitFor(() -> ((ListView) contentView(favorites)).getCount() == 1);
        ((ListView) contentView(favorites)).performItemClick(null, 0, 0);
        assertEquals("5", shadowOf(favorites).getNextStartedActivity().getStringExtra("newsid"));
    }

    @Test
    public void webPageShowsItsUrlAndSharesOrCollectsArticles() {
        // The page title comes from the row's title extra, and the WebView loads the weather URL.
        WebActivity page = open(WebActivity.class, R.id.weather);
        assertEquals("天气", page.getTitle().toString());
        assertEquals("http://app.example/s/weather", shadowOf((WebView) contentView(page)).getLastLoadedUrl());
        WebActivity news = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "http://a/1")
                .putExtra("ztnewsid", "1").putExtra("content", "标题")).setup().get();
        shadowOf(news).clickMenuItem(1);
        Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("标题 http://a/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        // Collecting while logged out toasts the login-first message instead.
        shadowOf(news).clickMenuItem(2);
        assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsClearCacheUpdateAndLogOut() throws Exception {
        login("13800138000", "123456");
        final SettingsActivity settings = open(SettingsActivity.class, R.id.setting);
        // After login the cache preferences hold entries; confirming clear-cache empties them.
        assertFalse(SPUtil.getSp("cache").getAll().isEmpty());
        settings.findViewById(R.id.clearCache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(SPUtil.getSp("cache").getAll().isEmpty());

        // The update dialog's message comes from the server; confirming downloads the apk and
        // starts an install intent whose file matches stubs/server/update.apk byte for byte.
        settings.findViewById(R.id.checkUpdate).performClick();
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null && "修复已知问题"
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        TestUtil.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/update.apk"))),
                new String(Files.readAllBytes(Paths.get(install.getData().getPath()))));

        // Confirming logout finishes settings, and after a resume the name row shows the login
        // label again.
        settings.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(settings.isFinishing());
        controller.pause().resume();
        assertEquals("登陆", ((TextView) main.findViewById(R.id.username)).getText().toString());
    }

    /**
     * Returns the root view given to setContentView, the first child of android.R.id.content;
     * PictureTest uses it to reach the WebView.
     */
    static View contentView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
