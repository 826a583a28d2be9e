/*
 * Stands in for MediaStore with an in-memory content provider and opens GalleryActivity the way a
 * launch intent would. media() resets the static state the gallery classes share, registers the
 * provider under authority "media" and seeds it. open() then builds and sets up the activity and
 * drains the main looper. tapRow and texts drive and read the activity's folderRecycler, idling
 * the looper before each read so pending layout and click work has run. Tests call media() in
 * @Before, before any open().
 */
package com.Quavotia.popupplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.gallery.media.core.picker.adapter.FolderListAdapter;
import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.popup.player.core.settings.SettingsStore;

import com.Quavotia.popupplayer.PopupPlayer.All_Activity.Start_Activity;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the gallery as Start_Activity does, over a MediaStore that holds the rows a test gives. */
public class GalleryHost {

    /** The provider for authority "media": rows are _data, _id, bucket_id, bucket_display_name, datetaken. */
    public static class Media extends ContentProvider {
        /**
         * Column order of every stored row; query looks projection and sort names up here, so they
         * must be among these five.
         */
        static final List<String> COLUMNS = Arrays.asList("_data", "_id", "bucket_id", "bucket_display_name", "datetaken");
        public final List<Object[]> videos = new ArrayList<>();
        public final List<Object[]> images = new ArrayList<>();

        void add(List<Object[]> to, String path, int bucket, String name, long taken) {
            // The _id is taken from the list size before the add, so ids count 1, 2, 3 in
            // insertion order within each list; bucket is stored as an Integer.
            to.add(new Object[] {path, (long) to.size() + 1, bucket, name, taken});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A URI whose path contains "/video/" reads the videos list and any other reads
            // images; sorting a copy leaves the stored order untouched.
            List<Object[]> rows = new ArrayList<>(uri.getPath().contains("/video/") ? videos : images);
            if (sort != null) {
                // The sort clause is "column [DESC]": the first word picks the column, and only an
                // exact second word DESC reverses. Values are cast to Long, so sorting works on
                // _id and datetaken; for example "datetaken DESC" orders the videos 400, 300, 200,
                // 100.
                String[] s = sort.split(" ");
                int c = COLUMNS.indexOf(s[0]);
                Comparator<Object[]> byColumn = Comparator.comparing(r -> (Long) r[c]);
                rows.sort(s.length > 1 && s[1].equals("DESC") ? byColumn.reversed() : byColumn);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] r : rows) {
                // Each output row follows the projection order, with every requested name mapped
                // to its stored index.
                Object[] out = new Object[projection.length];
                for (int i = 0; i < out.length; i++) {
                    out[i] = r[COLUMNS.indexOf(projection[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        /**
         * Only query is served; the other operations return fixed values and change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Two video folders (DCIM holds an .flv) and one image folder; the statics the gallery shares, reset. */
    public static Media media() {
        // The gallery keeps its state in statics that outlive each activity and test, so every one
        // is put back before a new provider is registered; adNetwork "admob" picks the banner kind
        // GalleryTest checks first.
        GalleryActivity.isFullscreen = false;
        GalleryActivity.instance = null;
        GalleryActivity.outputName = null;
        FolderListAdapter.selectedBucket = null;
        VideoListAdapter.videoItems = new ArrayList<>();
        VideoListAdapter.selectedPosition = 0;
        SettingsStore.instance = null;
        Start_Activity.adNetwork = "admob";
        Media m = Robolectric.setupContentProvider(Media.class, "media");
        // Videos get datetaken 100 to 400 in insertion order, so a newest-first sort gives b2.flv,
        // a2.mp4, b1.mp4, a1.mp4; the .flv row lets tests check it is left out.
        m.add(m.videos, "/sdcard/Movies/a1.mp4", 1, "Movies", 100L);
        m.add(m.videos, "/sdcard/DCIM/b1.mp4", 2, "DCIM", 200L);
        m.add(m.videos, "/sdcard/Movies/a2.mp4", 1, "Movies", 300L);
        m.add(m.videos, "/sdcard/DCIM/b2.flv", 2, "DCIM", 400L);
        m.add(m.images, "/sdcard/Pictures/p1.jpg", 3, "Pictures", 10L);
        m.add(m.images, "/sdcard/Pictures/p2.jpg", 3, "Pictures", 20L);
        return m;
    }

    public static GalleryActivity open(String flag, String inputType, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("flag", flag).putExtra("inputType", inputType).putExtra("fullscreenmode", mode);
        // setup runs create, start and resume; idle then runs what those posted, such as the
        // provider query results reaching the list.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps a row of the folder or media list. */
    public static void tapRow(GalleryActivity a, int row) {
        // texts is called only for its idle, so the list has laid out and the child at row exists
        // before the click; row counts on-screen children.
        texts(a.folderRecycler);
        a.folderRecycler.getChildAt(row).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the rows or cells on screen, after the list has laid out. */
    public static List<String> texts(ViewGroup list) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child is cast to TextView, so this reads only lists whose rows are TextViews.
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
