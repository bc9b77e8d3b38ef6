/*
 * Tests the launcher FirstActivity against the local server that setUp starts. A normal start
 * finishes and hands MainActivity a newsClass extra, a JSON array of the three server categories.
 * Started with isfromMainAct set, it finishes without starting anything.
 */
package com.galsatia.kaifadaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galsatia.kaifadaobao.activity.FirstActivity;
import com.galsatia.kaifadaobao.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestUtil.startServer();
    }

    @Test
    public void startOpensMainScreenWithCategories() throws Exception {
        final FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // The launcher finishes only after its server requests complete, so the looper is run
        // until then.
        TestUtil.waitFor(() -> activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, new JSONArray(intent.getStringExtra("newsClass")).length());
    }

    @Test
    public void adButtonShowsAdAndCloses() throws Exception {
        final FirstActivity activity = Robolectric.buildActivity(FirstActivity.class,
                new Intent().putExtra("isfromMainAct", true)).setup().get();
        TestUtil.waitFor(() -> activity.isFinishing());
        // Coming back from the main screen shows the ad and then closes, so no new activity
        // follows.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
