/*
 * Checks picture picking through PictureUtil's dialog: camera and album answers delivered to a
 * WebView file input, cropping to a ratio, the news-report page's JavaScript bridge, and the
 * WeChat callback activity. Each test writes a real JPEG with ImageIO where the picker would put
 * it, then hands the started intent back through receiveResult. The chosen field receives whatever
 * the file chooser callback is given, and the Album provider answers content Uris under the
 * "media" authority.
 */
package com.galsatia.kaifadaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galsatia.kaifadaobao.activity.NewsReportActivity;
import com.galsatia.kaifadaobao.activity.WebActivity;
import com.galsatia.kaifadaobao.utils.PictureUtil;
import com.galsatia.kaifadaobao.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /**
     * One-slot holder that the anonymous callback in fileInput writes to; the album loop clears it
     * before each pass.
     */
    private final Uri[][] chosen = {null};

    /** The album: one picture, as the media provider answers for it. */
    public static class Album extends ContentProvider {
        /**
         * Set by the test before the provider is queried, because query reads it.
         */
        static File picture;

        /**
         * Ignores the Uri, projection and selection and returns one row whose DATA column holds
         * the picture path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        /**
         * The rest are no-ops, since the tests only query.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Every test sees external storage as mounted; the album test puts its picture under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manifest's target (34) keeps the camera's file Uri as it is; Robolectric reads 24 here
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 34;
    }

    /**
     * Writes an 800 by 600 JPEG, first creating the parent folders that the output path may not
     * have yet.
     */
    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private ShadowWebView web(Activity activity) {
        return shadowOf((WebView) MineTest.contentView(activity));
    }

    /** Chooses a button of the picture dialog; the picker's answer comes back as the camera or album would give it. */
    private Intent choose(Activity activity, int button) {
        // Returns the intent started for a result, so the test can pass that same intent back to
        // receiveResult.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Opens the avatar page and calls its chrome client's file chooser directly, with a null view
     * and null params, so the chosen Uris land in chosen.
     */
    private WebActivity fileInput() {
        WebActivity page = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("title", "我的头像").putExtra("url", "http://app.example/s/userphoto?userid=1001")).setup().get();
        web(page).getWebChromeClient().onShowFileChooser(null, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        return page;
    }

    @Test
    public void cameraPictureReachesFileInputCompressedAndCacheClears() throws Exception {
        WebActivity page = fileInput();
        // The camera intent's EXTRA_OUTPUT names the file to fill, and the result comes back with
        // no data intent, as a camera gives it.
        Intent camera = choose(page, R.id.choose_cam);
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(photo);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        File result = new File(chosen[0][0].getPath());
        // The file input gets a non-empty file other than the photo itself.
        assertTrue(result.length() > 0 && !result.equals(photo));
        // Clearing the cache removes the folder that held the camera photo.
        PictureUtil.getInstance().clearCache();
        assertFalse(photo.getParentFile().exists());
    }

    @Test
    public void albumPictureByProviderOrFileReachesFileInput() throws Exception {
        Album.picture = new File(Environment.getExternalStorageDirectory(), "DCIM/1.jpg");
        picture(Album.picture);
        // Registering under authority "media" makes the content Uri below resolve to Album.
        Robolectric.setupContentProvider(Album.class, "media");
        // Both a content Uri and a file Uri picked from the album must reach the file input as a
        // non-empty file.
        for (Uri picked : new Uri[]{Uri.parse("content://media/external/images/media/1"), Uri.fromFile(Album.picture)}) {
            chosen[0] = null;
            WebActivity page = fileInput();
            Intent album = choose(page, R.id.choose_album);
            assertEquals(Intent.ACTION_PICK, album.getAction());
            shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
            assertTrue(new File(chosen[0][0].getPath()).length() > 0);
        }
    }

    @Test
    public void cropAsksForRatioAndReturnsCroppedFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned temp file is the crop's output; a 16:9 ratio asks for 355 by 200 pixels,
        // about 1.78 to 1.
        File temp = PictureUtil.getInstance().showChoosePictureDialog(activity, true, 16, 9);
        Intent crop = choose(activity, R.id.choose_album);
        assertEquals("true", crop.getStringExtra("crop"));
        assertEquals(355, crop.getIntExtra("outputX", 0));
        assertEquals(200, crop.getIntExtra("outputY", 0));
        assertEquals(Uri.fromFile(temp), crop.getParcelableExtra("output"));
        picture(temp);
        // With the temp file written, a crop result with no data intent returns non-null and
        // leaves the temp file as the result file.
        assertTrue(PictureUtil.getInstance().onActivityResult(PictureUtil.PHOTO_PICKED_WITH_DATA_CROP,
                Activity.RESULT_OK, null, 0) != null);
        assertEquals(temp, PictureUtil.getInstance().getResultFile());
    }

    @Test
    public void newsReportPageGetsPictureThroughJavascript() throws Exception {
        NewsReportActivity page = Robolectric.buildActivity(NewsReportActivity.class, new Intent()
                .putExtra("title", "新闻报料").putExtra("url", "http://app.example/s/baoliaoandroid?userid=1001")).setup().get();
        ((NewsReportActivity.PictureInterface) web(page).getJavascriptInterface("android")).choosePicture();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = choose(page, R.id.choose_cam);
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        // The picture goes back to the page as a javascript: URL that calls setPicture with a
        // base64 JPEG data URL.
        assertTrue(web(page).getLastLoadedUrl().startsWith("javascript:setPicture('data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void weChatCallbackCloses() {
        // The WeChat callback activity is finishing as soon as setup returns.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
