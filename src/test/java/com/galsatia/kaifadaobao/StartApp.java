/*
 * Prints the category tab names and the first news list after starting the app the same way the
 * tests do, and asserts nothing. Each printed row shows its title, markers for a hidden title and
 * for top news, and its time.
 */
package com.galsatia.kaifadaobao;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsatia.kaifadaobao.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the host's part only. Starts the stubs/ server, launches the launcher
 * FirstActivity, follows it into MainActivity and prints what the news screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = TestUtil.startMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        StringBuilder out = new StringBuilder("Category tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(' ').append(tabs.getTabAt(i).getText());
        }
        ListView listView = (ListView) main.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        out.append("\nFirst list (banner dots: ")
                .append(((android.view.ViewGroup) main.findViewById(R.id.group)).getChildCount()).append("):");
        // The bounds skip the header positions and the footer, so only content rows are printed.
        for (int i = listView.getHeaderViewsCount(); i < adapter.getCount() - listView.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, listView);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView top = (TextView) row.findViewById(R.id.topIcon);
            // A row with a hidden title gets the image/ad marker before its text; the top marker
            // needs a null check because some row layouts have no topIcon view.
            out.append("\n  ").append(title.getVisibility() == View.VISIBLE ? title.getText() : "[图片/广告] " + title.getText())
                    .append(top != null && top.getVisibility() == View.VISIBLE ? " [置顶]" : "")
                    .append("  ").append(((TextView) row.findViewById(R.id.time)).getText());
        }
        System.out.println(out);
    }
}
