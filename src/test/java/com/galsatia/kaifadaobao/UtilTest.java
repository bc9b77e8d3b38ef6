/*
 * Checks CommonUtil's helpers, each case with its input and expected output: time formatting, JSON
 * sorting, mobile checks and masking, dp to px conversion, the reflective call, and the confirm
 * dialog. It also checks that DownloadFileThread toasts a failure when the server lacks the file.
 */
package com.galsatia.kaifadaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.galsatia.kaifadaobao.utils.CommonUtil;
import com.galsatia.kaifadaobao.utils.DownloadFileThread;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void timeFormats() {
        // A timestamp of now, in yyyy-MM-dd HH:mm:ss, formats to the relative text asserted here;
        // a full date gives month, day and time; text that is not a date comes back unchanged;
        // formatTimeYear adds the year.
        assertEquals("1小时前", CommonUtil.formatTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        assertEquals("12月01日 09:05", CommonUtil.formatTime("2026-12-01 09:05:00"));
        assertEquals("昨天", CommonUtil.formatTime("昨天"));
        assertEquals("2026年12月01日 09:05", CommonUtil.formatTimeYear("2026-12-01 09:05:00"));
    }

    @Test
    public void sortOrdersNumbersAndTextBothWays() throws Exception {
        // The n values 2, 10 and 1 sort as numbers, so 10 ends up last in ascending order and
        // first in descending; the s values sort as text.
        JSONArray array = new JSONArray("[{\"n\":2,\"s\":\"b\"},{\"n\":10,\"s\":\"a\"},{\"n\":1,\"s\":\"c\"}]");
        assertEquals(1, CommonUtil.sort(array, "n", true).get(0).getInt("n"));
        assertEquals(10, CommonUtil.sort(array, "n", false).get(0).getInt("n"));
        assertEquals("a", CommonUtil.sort(array, "s", true).get(0).getString("s"));
        assertEquals("c", CommonUtil.sort(array, "s", false).get(0).getString("s"));
    }

    @Test
    public void mobileCheckAndMasking() {
        // A 159 prefix passes, a 169 prefix fails, and ten digits fail; masking keeps the first
        // three and last four digits, turns empty into the anonymous label and leaves a
        // two-character name as it is.
        assertTrue(CommonUtil.isMobile("15912345678"));
        assertFalse(CommonUtil.isMobile("16912345678"));
        assertFalse(CommonUtil.isMobile("1591234567"));
        assertEquals("159****5678", CommonUtil.getShieldingString("15912345678"));
        assertEquals("匿名", CommonUtil.getShieldingString(""));
        assertEquals("张三", CommonUtil.getShieldingString("张三"));
    }

    /**
     * twice is private to Base, so calling it on a Child shows that invokeMethod looks in the
     * superclass; an unknown name gives null rather than an exception.
     */
    static class Base {
        private int twice(int x) {
            return 2 * x;
        }
    }

    static class Child extends Base {
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpPxAndReflectionCall() {
        // A created activity without setup is enough to read display metrics.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(20, CommonUtil.dip2px(activity, 10));
        assertEquals(10, CommonUtil.px2dip(activity, 20));
        assertEquals(6, CommonUtil.invokeMethod(new Child(), "twice", new Object[]{3}, new Class[]{int.class}));
        assertNull(CommonUtil.invokeMethod(new Child(), "thrice", new Object[]{3}, new Class[]{int.class}));
    }

    @Test
    public void confirmDialogButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicked = {0};
        // Only the positive listener is given; it records the button code, and the negative
        // button, with no listener, still dismisses the dialog.
        CommonUtil.getInstance().showConfirmDialog(activity, "确定吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked[0] = which;
            }
        }, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingDownloadFails() throws Exception {
        TestUtil.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Replacing "app/" in the server address aims the download at files/missing.apk, which the
        // server does not have, so the thread toasts the download-failed message.
        new DownloadFileThread(activity, System.getProperty("kaifadaobao.server")
                .replace("app/", "files/missing.apk"), false).start();
        TestUtil.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
