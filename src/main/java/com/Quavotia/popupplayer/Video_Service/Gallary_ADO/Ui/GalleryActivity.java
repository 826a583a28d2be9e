/*
 * Lets the user pick videos or images from the device media store, either as a newest-first list
 * or by folder, and record new ones with a camera app. With the "multy" flag it also collects
 * clips into a reorderable merge grid. onCreate reads the "flag" and "inputType" extras, and every
 * later branch keys off them, so both must be present. queryMedia and loadFolders swap adapters on
 * one shared RecyclerView. Captures go out through captureVideo, captureImage or
 * showShortVideoDialog with request code 2 and return in onActivityResult, which reads outputUri
 * and calls addClipToMerge. The static mergeClips list is handed to the clip grid adapter, and
 * addClipToMerge and removeClip rebuild that adapter after each change.
 */
package com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.media.core.picker.adapter.FolderListAdapter;
import app.gallery.media.core.picker.adapter.FolderSpinnerAdapter;
import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.gallery.media.core.picker.folder.FolderItem;
import app.gallery.media.core.picker.grid.ClipClickListener;
import app.gallery.media.core.picker.grid.ClipDragListener;
import app.gallery.media.core.picker.grid.ClipGridAdapter;
import app.gallery.media.core.picker.grid.ClipLongClickListener;
import app.gallery.media.core.picker.model.MergeClip;
import app.gallery.media.core.picker.model.VideoItem;
import app.popup.player.core.settings.SettingsStore;

import com.Quavotia.popupplayer.PopupPlayer.All_Activity.Start_Activity;
import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.config.DynamicGridView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most state is static, so it is shared by every instance of the activity and outlives each one.
 */
public class GalleryActivity extends AppCompatActivity {
    /**
     * Set from the fullscreenmode extra in onCreate and reset to false when the back arrow leaves
     * the gallery in mode 1.
     */
    public static boolean isFullscreen = false;
    public static int defaultServiceMarker = 0;
    public static int serviceOneMarker;
    public static int serviceTwoMarker;
    public static int serviceThreeMarker;
    /**
     * Back handling branches on this value: 1 leaves the gallery, and any other value reloads the
     * folder list. onCreate resets it to 2 on each launch.
     */
    public static int galleryMode = 2;
    /**
     * Updated in onCreate and onResume, so it refers to the most recently created or resumed
     * gallery.
     */
    public static GalleryActivity instance = null;
    public static boolean selectionChanged = false;
    public static boolean listChanged = false;
    public static int lastPosition;
    public static SettingsStore settingsStore;
    public static String outputName;
    public static FolderSpinnerAdapter folderSpinnerAdapter;
    public static ArrayList<String> mergePaths = new ArrayList<>();
    /**
     * The clips chosen for merging, handed to each ClipGridAdapter. onCreate and both mode 1 exits
     * clear it, and addClipToMerge refuses to add past 10 entries.
     */
    public static ArrayList<MergeClip> mergeClips = new ArrayList<>();
    public static boolean finishOnExit = false;
    public static boolean serviceOneFree = true;
    public static int popupCount;
    public static boolean serviceTwoFree;
    public static boolean serviceThreeFree;
    public RelativeLayout halfView;
    public TextView videoCounter;
    public ImageView cameraButton;
    public Button doneButton;
    public ImageView backButton;
    public ImageView upgradeButton;
    public Button viewSizeButton;
    public RelativeLayout bottomLayout;
    public RecyclerView folderRecycler;
    public TextView titleText;
    public DynamicGridView clipGrid;
    public Spinner folderSpinner;
    /**
     * Holds two labels, the gallery entry first and the folder entry second, so the last index
     * selects the folder view.
     */
    public List<String> spinnerItems = new ArrayList();
    public FolderListAdapter folderAdapter;
    public VideoListAdapter videoAdapter;
    public ClipGridAdapter clipAdapter;
    /**
     * Shared by queryMedia and loadFolders; each one reassigns it and closes it when done.
     */
    public Cursor cursor;
    /**
     * The file: Uri that a capture intent was asked to write to; onActivityResult takes its path
     * as videoPath.
     */
    public Uri outputUri;
    /**
     * Trimmed path of the last capture, which addClipToMerge appends to mergeClips.
     */
    public String videoPath;
    /**
     * Running total in milliseconds: onActivityResult adds each captured file's duration and
     * removeClip subtracts it again. Clips of 1500 and 2500 ms give 4000, and removing the first
     * leaves 2500.
     */
    public long m_totalDuration = 0;
    public int outputColumnCount = 2;
    public String screenMode;
    /**
     * In the collapse branch this field and tmpLayoutParams both point at the same LayoutParams
     * object of halfView.
     */
    public LinearLayout.LayoutParams savedLayoutParams;
    public String outputPath;
    public File recordingsDir;
    public String mediaType;
    public String galleryFlag;
    public LinearLayout.LayoutParams tmpLayoutParams;
    /**
     * Grows across loadFolders calls; repeats are filtered out by FolderItem equality.
     */
    public ArrayList<FolderItem> folders = new ArrayList<>();
    /**
     * Index into mergeClips that removeClip keeps in range.
     */
    public int selectedClip = 0;
    /**
     * 0 means halfView is at its base height, and 1 means it has been grown by 300 pixels.
     */
    public int viewSizeState = 0;

    /**
     * Toggles halfView between its base height and 300 pixels taller, flipping the button
     * background to match. With a base of 400 the heights go 400, 700, 400. LayoutParams heights
     * are in pixels, not dp.
     */
    public class ViewSizeClickListener implements View.OnClickListener {
        public ViewSizeClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (GalleryActivity.this.viewSizeState == 0) {
                GalleryActivity.this.viewSizeState = 1;
                GalleryActivity.this.viewSizeButton.setBackgroundResource(R.drawable.thumb_output_segment_bg_doun);
                LinearLayout.LayoutParams layoutparam = (LinearLayout.LayoutParams) GalleryActivity.this.halfView.getLayoutParams();
                layoutparam.height += 300;
                // Setting the params back is what requests a new layout; changing the height field
                // alone does not trigger one.
                GalleryActivity.this.halfView.setLayoutParams(layoutparam);
            } else {
                GalleryActivity.this.viewSizeState = 0;
                GalleryActivity.this.viewSizeButton.setBackgroundResource(R.drawable.thumb_output_segment_bg_up);
                GalleryActivity.this.savedLayoutParams = (LinearLayout.LayoutParams) GalleryActivity.this.halfView.getLayoutParams();
                // tmpLayoutParams aliases savedLayoutParams, so the subtraction below changes the
                // very object that is set back on halfView.
                GalleryActivity.this.tmpLayoutParams = GalleryActivity.this.savedLayoutParams;
                GalleryActivity.this.tmpLayoutParams.height = GalleryActivity.this.tmpLayoutParams.height - 300;
                GalleryActivity.this.halfView.setLayoutParams(GalleryActivity.this.savedLayoutParams);
            }
        }
    }

    /**
     * Runs when a drag in the clip grid ends. It leaves edit mode and rebinds the grid to
     * mergeClips so it redraws from the list. If no adapter exists yet, it first builds one with
     * the column_count columns.
     */
    public class DropListener implements DynamicGridView.GridDropListener {
        public void onDropComplete() {
            GalleryActivity.this.clipGrid.stopEditMode();
            if (GalleryActivity.this.clipAdapter != null) {
                GalleryActivity.this.clipGrid.setAdapter(GalleryActivity.this.clipAdapter);
                GalleryActivity.this.clipAdapter.notifyDataSetChanged();
                return;
            }
            GalleryActivity.this.clipAdapter = new ClipGridAdapter(GalleryActivity.this, mergeClips, GalleryActivity.this.getResources().getInteger(R.integer.column_count));
            GalleryActivity.this.clipGrid.setAdapter(GalleryActivity.this.clipAdapter);
            GalleryActivity.this.clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles spinner choices. An item whose text is exactly Folder shows the folder list and sets
     * the title for the current flag. Any other item lists the whole store through queryMedia.
     */
    public class FolderSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                   long l) {
            // The match is against the literal word, not against the FolderString resource that
            // fills spinnerItems, so the folder branch runs only where that resource's text equals
            // it exactly.
            if (GalleryActivity.this.spinnerItems.get(position).equals("Folder")) {
                GalleryActivity.this.loadFolders();
                GalleryActivity.this.folderSpinner.setVisibility(View.VISIBLE);
                if (GalleryActivity.this.galleryFlag.equals("multy")) {
                    GalleryActivity.this.titleText.setText(GalleryActivity.this.getResources().getString(R.string.GalleryTextMerge).toUpperCase());
                    return;
                } else {
                    GalleryActivity.this.titleText.setText(GalleryActivity.this.getResources().getString(R.string.GalleryText));
                    return;
                }
            }
            // No folder is chosen here, so queryMedia gets an empty name and id 0 and lists every
            // item of the store for mediaType.
            queryMedia("", 0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Handles the done button: with two or more clips it sets the merge title, and with fewer it
     * shows a toast.
     */
    public class MergeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String mergeText = "";
            if (mergeClips.size() >= 2) {
                titleText.setText(getResources().getString(R.string.MergeVideo).toUpperCase());
                // Each path is appended followed by ###, so clips a.mp4 and b.mp4 give
                // a.mp4###b.mp4###.
                for (int i = 0; i < mergeClips.size(); i++) {
                    MergeClip clip = mergeClips.get(i);
                    mergeText = mergeText + clip.path + "###";
                }
                return;
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.gallery_merge_video_toast), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the camera button: it starts captureVideo or captureImage according to mediaType,
     * and any other mediaType does nothing.
     */
    public class RecordClickListener implements View.OnClickListener {
        public RecordClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (GalleryActivity.this.mediaType.equals("video")) {
                GalleryActivity.this.captureVideo();
            } else if (GalleryActivity.this.mediaType.equals("image")) {
                GalleryActivity.this.captureImage();
            }
        }
    }

    /**
     * Handles the back arrow. In mode 1 it resets the static flags, finishes and empties
     * mergeClips. Otherwise it returns to the folder list, selects the last spinner entry and
     * resets the title for the flag.
     */
    public class BackClickListener implements View.OnClickListener {
        public BackClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (GalleryActivity.galleryMode == 1) {
                GalleryActivity.finishOnExit = false;
                GalleryActivity.isFullscreen = false;
                GalleryActivity.this.finish();
                // mergeClips is static and survives the activity, so it is emptied here as well as
                // in onCreate.
                GalleryActivity.mergeClips.clear();
                return;
            }
            GalleryActivity.this.loadFolders();
            GalleryActivity.this.folderSpinner.setVisibility(View.VISIBLE);

            // The last spinner index is the folder entry; selecting it also goes through
            // FolderSelectedListener when the selection changes.
            GalleryActivity.this.folderSpinner.setSelection(GalleryActivity.folderSpinnerAdapter.getCount() - 1);

            if (GalleryActivity.this.galleryFlag.equals("multy")) {
                GalleryActivity.this.titleText.setText(GalleryActivity.this.getResources().getString(R.string.GalleryTextMerge).toUpperCase());
            } else {
                GalleryActivity.this.titleText.setText(GalleryActivity.this.getResources().getString(R.string.GalleryText));
            }
        }
    }

    /**
     * Attached to the upgrade button, so taps on it are ignored.
     */
    public class NoOpClickListener implements View.OnClickListener {
        public NoOpClickListener() {
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Adds one banner to the adMobView11 container, chosen by the adNetwork string from
     * Start_Activity. facebook gives a com.facebook.ads banner 50 dp high, admob gives a standard
     * Google Mobile Ads banner, and any other value adds none. It looks the container up, so it
     * must run after setContentView.
     */
    public void loadBannerAd() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        RelativeLayout adViewLayout;
        if (Start_Activity.adNetwork.equals("facebook")) {
            AdView adView = new AdView(this, Start_Activity.bannerAdId, AdSize.BANNER_HEIGHT_50);

            ((RelativeLayout) findViewById(R.id.adMobView11)).addView(adView);
            adView.loadAd();
        } else if (Start_Activity.adNetwork.equals("admob")) {
            adViewLayout = (RelativeLayout) findViewById(R.id.adMobView11);
            com.google.android.gms.ads.AdView bannerAdView = new com.google.android.gms.ads.AdView(this);
            bannerAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            bannerAdView.setAdUnitId(Start_Activity.adMobBannerId);
            adViewLayout.addView(bannerAdView);
            bannerAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    /**
     * Shown when a recorded video is shorter than one second. Yes starts another VIDEO_CAPTURE
     * into a fresh timestamped file, and No just closes the dialog. The dialog cannot be
     * cancelled, so one of the two buttons must be chosen.
     */
    public void showShortVideoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Pl.Record another video. Video should be more than 1 second.");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry file goes to a fixed Videditor_CamCapture folder under the external
                // storage root, not to the resource-named folder that captureVideo uses.
                String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                GalleryActivity.this.recordingsDir = new File(root + "/Videditor_CamCapture");
                if (!GalleryActivity.this.recordingsDir.exists()) {
                    GalleryActivity.this.recordingsDir.mkdirs();
                }
                long currentTimeMillis = System.currentTimeMillis();
                GalleryActivity.this.outputPath = GalleryActivity.this.recordingsDir.getAbsolutePath() + "/" + "Vid_Cam" + currentTimeMillis + ".mp4";
                File videoFile = new File(GalleryActivity.this.outputPath);
                Intent cameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                GalleryActivity.this.outputUri = Uri.fromFile(videoFile);
                // output is the MediaStore EXTRA_OUTPUT key. Request code 2 routes the result back
                // to onActivityResult, which checks the new file's duration again.
                cameraIntent.putExtra("output", GalleryActivity.this.outputUri);
                GalleryActivity.this.startActivityForResult(cameraIntent, 2);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }

    /**
     * Builds a timestamped .jpg path in the camera folder, for example the name prefix plus 123456
     * plus .jpg. It asks the system camera app found by findCameraPackage to write there, and
     * keeps the file: Uri in outputUri for onActivityResult.
     */
    public final void captureImage() {
        this.recordingsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.CamerarecordingsfolderName));
        if (!this.recordingsDir.exists()) {
            this.recordingsDir.mkdirs();
        }
        long currentTimeMillis = System.currentTimeMillis();
        this.outputPath = this.recordingsDir.getAbsolutePath() + "/" + getResources().getString(R.string.CamerarecordingsvideoOrImageName) + currentTimeMillis + ".jpg";
        File videoFile = new File(this.outputPath);
        Intent cameraIntent;
        try {
            cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            this.outputUri = Uri.fromFile(videoFile);
            // If no activity in that package takes the intent, startActivityForResult throws
            // ActivityNotFoundException and the catch below retries without a package.
            cameraIntent.setPackage(findCameraPackage());
            cameraIntent.putExtra("output", this.outputUri);
            startActivityForResult(cameraIntent, 2);
        } catch (Exception e) {
            // Fall back to any app that handles the capture intent
            cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            this.outputUri = Uri.fromFile(videoFile);
            cameraIntent.putExtra("output", this.outputUri);
            startActivityForResult(cameraIntent, 2);
        }
    }

    /**
     * Same flow as captureImage but with VIDEO_CAPTURE and a .mp4 name; onActivityResult later
     * reads the file's duration before deciding whether to add it.
     */
    public final void captureVideo() {
        this.recordingsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.CamerarecordingsfolderName));
        if (!this.recordingsDir.exists()) {
            this.recordingsDir.mkdirs();
        }
        long currentTimeMillis = System.currentTimeMillis();
        this.outputPath = this.recordingsDir.getAbsolutePath() + "/" + getResources().getString(R.string.CamerarecordingsvideoOrImageName) + currentTimeMillis + ".mp4";
        File videoFile = new File(this.outputPath);
        Intent cameraIntent;
        try {
            cameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
            this.outputUri = Uri.fromFile(videoFile);
            cameraIntent.setPackage(findCameraPackage());
            cameraIntent.putExtra("output", this.outputUri);
            startActivityForResult(cameraIntent, 2);
        } catch (Exception e) {
            // Fall back to any app that handles the capture intent
            cameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
            this.outputUri = Uri.fromFile(videoFile);
            cameraIntent.putExtra("output", this.outputUri);
            startActivityForResult(cameraIntent, 2);
        }
    }

    /**
     * folderName and folderId are passed on as the selected folder name and id. Results come newest first by date
     * taken. On any exception the trace is printed and the current list stays as it is.
     */
    public final void queryMedia(String folderName, int folderId) {
        // The store is chosen by mediaType: video uses the Video table and every other value uses
        // the Images table. The query has no selection, so every row comes back with only the path
        // and id columns.
        Uri u;
        if (mediaType.equals("video")) {
            u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        try {
            String[] projection = new String[]{"_data", "_id"};
            cursor = getContentResolver().query(u, projection, null, null, "datetaken" + " DESC");
            populateVideoGrid(cursor, folderName, folderId);
            // A null cursor fails inside populateVideoGrid and lands in the catch, like any other
            // error.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The initial selection is the last item, the folder entry, and the listener is attached only
     * after it.
     */
    public void setupFolderSpinner() {
        folderSpinnerAdapter = new FolderSpinnerAdapter(this, spinnerItems, R.layout.spinner_item);
        folderSpinnerAdapter.setDropDownViewResource(R.layout.spiner_adapter);
        folderSpinner.setAdapter(folderSpinnerAdapter);
        folderSpinner.setSelection(folderSpinnerAdapter.getCount() - 1);
        folderSpinner.setOnItemSelectedListener(new FolderSelectedListener());
    }

    // Package of the preinstalled system app labelled "Camera", or "" if none
    public String findCameraPackage() {
        // GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept. An app matches
        // only when its FLAG_SYSTEM bit is set and its label equals Camera ignoring case, and the
        // first match in list order wins.
        String cameraPackagePath = "";
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (int i = 0; i < list.size(); i++) {
            if ((list.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM && list.get(i).loadLabel(packageManager).toString().equalsIgnoreCase("Camera")) {
                return list.get(i).packageName;
            }
        }
        return cameraPackagePath;
    }

    public final void loadFolders() {
        // Folders come from the buckets of the store for mediaType. The folders list grows across
        // calls and is never cleared here. Repeats are skipped through FolderItem equality.
        cursor = getContentResolver().query(mediaType.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, null, null, "datetaken DESC");
        // A null cursor leaves the current adapter in place. Otherwise each row becomes a
        // FolderItem of bucket id, bucket name and file path. A new FolderListAdapter over the
        // whole accumulated list then replaces whatever the recycler showed, including a video
        // list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FolderItem folderItem = new FolderItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), false);
                if (!folders.contains(folderItem)) {
                    folders.add(folderItem);
                }
            }
            cursor.close();
            Log.e("count", " " + folders.size());
            folderAdapter = new FolderListAdapter(this, folders, true);
            folderRecycler.setAdapter(folderAdapter);
        }
    }

    /**
     * Removes the clip at idx, which must be a valid index or ArrayList throws. It subtracts the
     * clip's duration from m_totalDuration, rebuilds the grid adapter and the counter text, then
     * moves selectedClip so it stays on the same clip where it can.
     */
    public void removeClip(int idx) {
        MergeClip clip = mergeClips.remove(idx);
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(clip.path);
            // If the file cannot be read or reports no duration, the exception is ignored and the
            // total stays as it was.
            this.m_totalDuration -= Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
        }
        this.clipAdapter = null;
        this.clipAdapter = new ClipGridAdapter(this, mergeClips, getResources().getInteger(R.integer.column_count));
        this.clipGrid.setAdapter(this.clipAdapter);
        this.videoCounter.setText(" " + mergeClips.size() + " Clip");
        this.clipAdapter.notifyDataSetChanged();
        // With five clips and selectedClip 3: removing index 1 gives 2, removing 3 gives 0, and
        // removing 4 keeps 3. The two checks below then force 0 for a negative value or one past
        // the new end, so an emptied list also ends at 0.
        if (this.selectedClip > mergeClips.size()) {
            this.selectedClip = 0;
        } else if (idx < this.selectedClip) {
            this.selectedClip--;
        } else if (idx == this.selectedClip) {
            this.selectedClip = 0;
        }
        if (this.selectedClip < 0) {
            this.selectedClip = 0;
        }
        if (this.selectedClip >= mergeClips.size()) {
            this.selectedClip = 0;
        }
    }

    /**
     * Only the multy flag adds clips; single and other flags leave mergeClips unchanged. With 10
     * clips already present, a toast is shown instead. Both adding branches append videoPath and
     * rebuild the adapter so the grid and the Clip counter show the new list.
     */
    public final void addClipToMerge() {
        String s = this.galleryFlag;
        if (!s.equals("single")) {
            if (s.equals("multy")) {
                if (mergeClips.size() >= 10) {
                    Toast.makeText(this, getResources().getString(R.string.merge_max_video_alert), Toast.LENGTH_LONG).show();
                } else if (this.clipAdapter != null) {
                    this.clipAdapter = null;
                    // The id is the clock in milliseconds cast to int, which keeps only the low 32
                    // bits and can be negative.
                    mergeClips.add(new MergeClip(this.videoPath, (int) System.currentTimeMillis()));
                    this.clipAdapter = new ClipGridAdapter(this, mergeClips, getResources().getInteger(R.integer.column_count));
                    this.clipGrid.setAdapter(this.clipAdapter);
                    this.videoCounter.setText(" " + mergeClips.size() + " Clip");
                    this.clipAdapter.notifyDataSetChanged();
                } else {
                    mergeClips.add(new MergeClip(this.videoPath, (int) System.currentTimeMillis()));
                    this.clipAdapter = new ClipGridAdapter(this, mergeClips, getResources().getInteger(R.integer.column_count));
                    this.clipGrid.setAdapter(this.clipAdapter);
                    this.videoCounter.setText(" " + mergeClips.size() + " Clip");
                    this.clipAdapter.notifyDataSetChanged();
                }
            } else {
                s.equals("");
            }
        }
    }

    /**
     * Turns each row's _data path into a VideoItem and shows them in the shared recycler through a
     * VideoListAdapter, which also gets the bucket chosen in FolderListAdapter. An empty cursor
     * shows the no-video toast and keeps the current adapter. A cursor holding only .flv paths
     * gives an empty list.
     */
    public final void populateVideoGrid(Cursor mediaCursor, String selectedFolderName, int selectedFolderId) {
        if (this.mediaType.equals("video")) {
        }
        Log.i("jj", "setAdapter: getCount" + mediaCursor.getCount());

        if (mediaCursor.getCount() > 0) {
            ArrayList<VideoItem> videoItems = new ArrayList<>();
            for (int i = 0; i < mediaCursor.getCount(); i++) {
                mediaCursor.moveToPosition(i);
                int dataColumn = mediaCursor.getColumnIndex("_data");
                Log.i("jj", "setAdapter: " + mediaCursor.getString(dataColumn));
                // .flv files are left out of the list
                if (!mediaCursor.getString(dataColumn).endsWith(".flv")) {
                    videoItems.add(new VideoItem(mediaCursor.getString(dataColumn), false));
                }
            }
            this.videoAdapter = new VideoListAdapter(this, videoItems, false, FolderListAdapter.selectedBucket, selectedFolderName, selectedFolderId);
            this.folderRecycler.setAdapter(this.videoAdapter);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gallery_no_video_toast), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // In mode 1 the selection is cleared and the exit is handed to GalleryExitHandler. The
        // base class is never called, so back does not finish the activity through the framework
        // here. Unlike the back arrow, this path leaves finishOnExit as it is.
        if (galleryMode == 1) {
            isFullscreen = false;
            mergeClips.clear();
            GalleryExitHandler.handleExit();
            return;
        }
        // Any other mode queries the folders again; since folders is never cleared, only new
        // buckets are added.
        loadFolders();
        folderSpinner.setVisibility(View.VISIBLE);
        folderSpinner.setSelection(folderSpinnerAdapter.getCount() - 1);
        if (galleryFlag.equals("multy")) {
            titleText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
        } else {
            titleText.setText(getResources().getString(R.string.GalleryText));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView or the framework throws, and
        // loadBannerAd and every findViewById need the layout set first.
        super.onCreate(savedInstanceState);
        instance = this;
        settingsStore = SettingsStore.getInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videolist_activity);
        loadBannerAd();
        this.outputColumnCount = getResources().getInteger(R.integer.column_count_outputlist);
        this.halfView = (RelativeLayout) findViewById(R.id.halfview);
        this.videoCounter = (TextView) findViewById(R.id.tv_videoCounter);
        this.cameraButton = (ImageView) findViewById(R.id.cameraBtn);
        this.doneButton = (Button) findViewById(R.id.doneBtn);
        this.bottomLayout = (RelativeLayout) findViewById(R.id.relative1);
        this.viewSizeButton = (Button) findViewById(R.id.btnViewSizeChange);
        this.folderRecycler = (RecyclerView) findViewById(R.id.gridview12);
        this.clipGrid = (DynamicGridView) findViewById(R.id.dynamic_grid);
        this.folderSpinner = (Spinner) findViewById(R.id.gallery_spinner);
        this.titleText = (TextView) findViewById(R.id.txt);
        this.backButton = (ImageView) findViewById(R.id.btn);
        this.upgradeButton = (ImageView) findViewById(R.id.btnupgrade);
        this.folderRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        this.folderRecycler.setHasFixedSize(true);
        // Both static lists outlive earlier galleries, so clearing them makes each launch start
        // with no clips.
        mergePaths.clear();
        mergeClips.clear();
        // Both extras are required: if one is missing, getStringExtra returns null and the equals
        // calls below throw.
        this.galleryFlag = getIntent().getStringExtra("flag");
        this.mediaType = getIntent().getStringExtra("inputType");
        if (this.galleryFlag.equals("multy")) {
            this.halfView.setVisibility(View.VISIBLE);
        } else {
            // Without the merge area shown, the bottom layout gets zero margins on all sides.
            this.halfView.setVisibility(View.GONE);
            LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) this.bottomLayout.getLayoutParams();
            bottomLayoutParams.bottomMargin = 0;
            bottomLayoutParams.setMargins(0, 0, 0, 0);
            this.bottomLayout.setLayoutParams(bottomLayoutParams);
        }
        if (mediaType.equals("video")) {
            spinnerItems.add(getResources().getString(R.string.VideogalleryString));
            spinnerItems.add(getResources().getString(R.string.FolderString));
        } else {
            spinnerItems.add(getResources().getString(R.string.ImagegalleryString));
            spinnerItems.add(getResources().getString(R.string.FolderString));
        }
        // Resets the static mode left by any earlier gallery, so back starts out returning to the
        // folder list.
        galleryMode = 2;
        setupFolderSpinner();
        // The grid adapter wraps the static mergeClips list itself, so later adds and removes show
        // up once the adapter is rebuilt or notified.
        this.clipAdapter = new ClipGridAdapter(this, mergeClips, getResources().getInteger(R.integer.column_count));
        this.clipGrid.setAdapter(this.clipAdapter);
        this.clipGrid.setOnDropListener(new DropListener());
        this.clipGrid.setOnDragListener(new ClipDragListener(this));
        this.clipGrid.setOnItemLongClickListener(new ClipLongClickListener(this));
        this.clipGrid.setOnItemClickListener(new ClipClickListener(this));
        try {
            // The "fullscreenmode" extra is optional. If it is missing, the exception is swallowed
            // and the static isFullscreen keeps its earlier value; "popumode" sends taps to the popup.
            this.screenMode = getIntent().getStringExtra("fullscreenmode");
            isFullscreen = this.screenMode.equals("fullscreen");
        } catch (Exception exception) {
        }

        settingsStore = SettingsStore.getInstance(this);
        this.viewSizeButton.setOnClickListener(new ViewSizeClickListener());
        this.doneButton.setOnClickListener(new MergeClickListener());
        this.cameraButton.setOnClickListener(new RecordClickListener());
        this.upgradeButton.setOnClickListener(new NoOpClickListener());
        this.backButton.setOnClickListener(new BackClickListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String type = "video";
        // Requests with code 2 come from captureImage, captureVideo and showShortVideoDialog.
        if (requestCode == 2) {
            // Only RESULT_OK and RESULT_CANCELED get distinct handling. Any other result code shows the failure toast.
            if (resultCode == RESULT_OK) {
                // outputUri is a file: Uri, so getPath gives the file path the camera app was told
                // to write.
                String u = this.outputUri.getPath();
                this.videoPath = u.trim();
                Log.e("GalleryActivity", "u=" + u);
                Log.e("GalleryActivity", "videoPath=" + this.videoPath);
                long timeInmillisec;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this.videoPath);
                    timeInmillisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    Log.e("GalleryActivity", "timeInmillisec=" + timeInmillisec);
                    this.m_totalDuration += timeInmillisec;
                } catch (Exception e1) {
                    // On any read failure the duration counts as 0. A video is still added here
                    // and then, because 0 is under 1000, also gets the short-video dialog. Any
                    // mediaType other than video is added here.
                    timeInmillisec = 0;
                    Log.e("GalleryActivity", "exception e1=" + e1);

                    if (this.mediaType.equals(type)) {
                        if (!this.mediaType.equals("image")) {
                            addClipToMerge();
                        }
                    } else {
                        addClipToMerge();
                    }
                }
                // Videos shorter than one second ask for a new recording
                if (this.mediaType.equals(type)) {
                    // m_totalDuration already includes this file before the check. An 800 ms video
                    // therefore raises the total by 800 yet is not added to mergeClips, while a
                    // 1500 ms video is added.
                    if (timeInmillisec >= 1000) {
                        addClipToMerge();
                    } else {
                        showShortVideoDialog();
                    }
                } else if (!this.mediaType.equals("image")) {
                    // Reached only for a mediaType that is neither video nor image; an image with
                    // a readable duration adds nothing here.
                    addClipToMerge();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.gallery_recording_cancle), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.gallery_recording_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back key leaves through instance, so it follows the gallery in front.
        instance = this;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
