/*
 * Drives the photo picker and the photo preview under Robolectric. The nested provider is
 * registered under the media store authority, so the picker's query returns rows built from PNG
 * and GIF files that picture writes into the app's external files directory. The first test waits
 * on the main looper until the grid fills. It then taps an item to start the preview, selects that
 * item, confirms, and reads the picked list back from the result intent. The second test fills
 * PreviewPhotoCache itself, pages the preview's ViewPager and checks its position counter.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lbcommon.ui.photos.ChoosePhotoActivity;
import com.selroria.lbcommon.ui.photos.ChoosePhotoConfiguration;
import com.selroria.lbcommon.ui.photos.PhotoItem;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCache;
import com.selroria.lbcommon.ui.previewphoto.PreviewPhotoCommonActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Choosing photos from the device's media (ChoosePhotoActivity) and previewing them (PreviewPhotoCommonActivity). */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /** The device's media store: one row for each of its files, of the asked-for MIME types. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates and the test read the same
         * list; the test clears it before adding files so rows come only from the files it adds.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the columns the caller asked for, in the caller's order, so
            // the picker can read them by its own projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // When selection args are given, a file is kept only if "image/" plus its
                // extension is among them; anim.gif gives "image/gif" and is skipped unless that
                // type was asked for. The greedy pattern strips up to the last dot, and a name
                // with no dot stays whole.
                if (args != null && !Arrays.asList(args).contains("image/" + f.getName().replaceAll(".*\\.", ""))) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    // _id is the 1-based index in files, _data the path and _size the byte length;
                    // any other column gets the file name. For example, the second file gets _id
                    // 2.
                    row[c] = column.equals("_id") ? i + 1 : column.equals("_data") ? f.getPath() : column.equals("_size") ? f.length() : f.getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    File root;

    @Before
    public void setUp() {
        // Every picture lands under the app-specific external files directory, which setUp must
        // set before picture is called.
        root = AppContext.getContext().getExternalFilesDir(null);
        // The image loader is given a cache directory under the app cache dir and a download
        // adapter before any activity is built.
        ImageLoaderHelper.getInstance().init(new File(AppContext.getContext().getCacheDir(), "images").getPath(), new LbDownloadAdapter());
    }

    /**
     * Writes a 64x48 single-colour PNG at path under root, creating its parent directories, so the
     * file holds real image bytes and a non-zero length.
     */
    File picture(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff22aa66);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Sleeps 50 ms to let background work progress, then runs the tasks pending on the main
     * looper; callers repeat it under a bound.
     */
    static void idle() throws InterruptedException {
        Thread.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesAPhotoOfTheDevice() throws Exception {
        Media.files.clear();
        Media.files.addAll(Arrays.asList(picture("DCIM/Camera/site.png"), picture("Pictures/plan.png"), picture("Pictures/anim.gif")));
        // The storage state is set before the provider and the activity exist, so the picker sees
        // mounted media.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Queries to the media store authority now reach Media instead of the platform provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

        // The 3 passed to setQuality is the figure the confirm label later shows as the
        // denominator, in 1/3 after one pick.
        Intent intent = new Intent(AppContext.getContext(), ChoosePhotoActivity.class)
                .putExtra("configuration", new ChoosePhotoConfiguration.Builder().setQuality(3).build());
        ChoosePhotoActivity activity = Robolectric.buildActivity(ChoosePhotoActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.id_gridView);
        // At most 100 rounds, about 5 s of sleep, until two grid children are laid out.
        for (int i = 0; i < 100 && grid.getChildCount() < 2; i++) idle();
        // Only two of the three files are expected, so the gif row must be dropped by the query's
        // MIME filter.
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping a picture opens the preview at it.
        grid.getChildAt(1).findViewById(R.id.id_item_image).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent preview = shadow.getNextStartedActivity();
        assertEquals(PreviewPhotoCommonActivity.class.getName(), preview.getComponent().getClassName());
        // The preview opens at the tapped child's index, 1, and the whole grid of two photos is
        // handed over through the cache.
        assertEquals(1, preview.getIntExtra("photo_position", -1));
        assertEquals(2, PreviewPhotoCache.getInstance().getPreviewPhotos().size());

        // The select control on the same item marks it picked, which the confirm label then
        // counts.
        grid.getChildAt(1).findViewById(R.id.id_item_select).performClick();
        TextView confirm = (TextView) activity.findViewById(R.id.tv_confirm_choose);
        assertEquals("完成(1/3)", confirm.getText().toString());
        confirm.performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The picked items travel in a bundle extra, as a serializable list under
        // "select_media_data".
        List<?> picked = (List<?>) shadow.getResultIntent().getBundleExtra("select_media").getSerializable("select_media_data");
        assertEquals(((PhotoItem) grid.getAdapter().getItem(1)).path, ((PhotoItem) picked.get(0)).path);
    }

    @Test
    public void previewsPhotosPageByPage() throws Exception {
        // Fully qualified because the preview's PhotoItem is a different class from the imported
        // picker PhotoItem.
        List<com.selroria.lbcommon.ui.previewphoto.PhotoItem> photos = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            com.selroria.lbcommon.ui.previewphoto.PhotoItem photo = new com.selroria.lbcommon.ui.previewphoto.PhotoItem();
            photo.mediaType = 2;
            photo.url = picture(name).getPath();
            photos.add(photo);
        }
        // Photos reach the preview through the cache rather than the intent; only the start
        // position travels as an extra.
        PreviewPhotoCache.getInstance().setPreviewPhotos(photos);
        Intent intent = new Intent(AppContext.getContext(), PreviewPhotoCommonActivity.class).putExtra("photo_position", 1);
        PreviewPhotoCommonActivity activity = Robolectric.buildActivity(PreviewPhotoCommonActivity.class, intent).setup().get();
        TextView counter = (TextView) activity.findViewById(R.id.tv_back);
        // The counter is 1-based: position 1 of three photos reads 2/3.
        assertEquals("2/3", counter.getText().toString());
        ((ViewPager) activity.findViewById(R.id.common_vp_photo)).setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());
        // The same view serves as counter and back control, and clicking it finishes the activity.
        counter.performClick();
        assertTrue(activity.isFinishing());
    }
}
