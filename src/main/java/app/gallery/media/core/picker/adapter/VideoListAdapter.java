/*
 * Lists the videos of one folder by file name and plays the one tapped. The constructor filters
 * the media by comparing each item's parent directory with the selectedBucket that
 * FolderListAdapter stored. In merge mode a tap hands the path to the activity's merge panel.
 * Otherwise the tap publishes the list and position through static fields and opens either
 * MainActivity in full screen or a popup service; in the popup case it also closes the gallery.
 */
package app.gallery.media.core.picker.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.media.core.picker.model.VideoItem;
import app.popup.player.core.settings.SettingsStore;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.Service.DefaultService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;

import java.io.File;
import java.util.ArrayList;

/**
 * The gallery's media list. It keeps the items of the given folder, or all of them when the
 * folder name is empty. A tap plays the item, or adds it to the merge clips with flag "multy".
 */
public class VideoListAdapter extends RecyclerView.Adapter<FolderListAdapter.RowHolder> {
    /**
     * The list and position of the item played last; the player and the popups go through it.
     */
    public static ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
    /**
     * This is set from getAdapterPosition at tap time, so it indexes the filtered items, not the
     * unfiltered media list.
     */
    public static int selectedPosition;

    public GalleryActivity activity;
    public ArrayList<VideoItem> items = new ArrayList<VideoItem>();

    public VideoListAdapter(Context context, ArrayList<VideoItem> media, boolean folderListShowing,
                            String selectedBucket, String folderName, int folderId) {
        this.activity = (GalleryActivity) context;
        for (VideoItem item : media) {
            // An empty folder name keeps every item. Otherwise only files directly inside
            // selectedBucket pass, and files in its subfolders are dropped.
            if (folderName.isEmpty() || new File(item.path).getParent().equals(selectedBucket)) {
                items.add(item);
            }
        }
        // This is the same switch as in FolderListAdapter: 1 while the folder list shows and 2
        // while a media list shows.
        GalleryActivity.galleryMode = folderListShowing ? 1 : 2;
    }

    @Override
    public FolderListAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderListAdapter.RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final FolderListAdapter.RowHolder holder, int position) {
        final VideoItem item = items.get(position);
        holder.name.setText(new File(item.path).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // galleryFlag is compared with equals, so it must not be null. In merge mode a tap
                // only adds a clip and never starts playback.
                if (activity.galleryFlag.equals("multy")) {
                    // addClipToMerge reads videoPath, so videoPath is set first.
                    activity.videoPath = item.path;
                    activity.addClipToMerge();
                    return;
                }
                GalleryActivity.outputName = item.path;
                // The position is read when the tap happens, so it stays correct even if rows
                // moved after this holder was bound.
                selectedPosition = holder.getAdapterPosition();
                // The filtered list itself is shared, so the player sees exactly the rows this
                // adapter shows.
                videoItems = items;
                if (GalleryActivity.isFullscreen) {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                } else {
                    // With the multi popup setting off, DefaultService is the one popup.
                    SettingsStore prefs = SettingsStore.getInstance(activity);
                    // The setting defaults to true, so with nothing saved the popup goes to
                    // serviceOne.
                    Class<?> popup = prefs.preferences.getBoolean(prefs.multiPopupKey, true) ? serviceOne.class : DefaultService.class;
                    activity.startService(new Intent(activity, popup).putExtra("mode", "popup"));
                    // The gallery finishes only on the popup path. In full screen it stays in the
                    // back stack under MainActivity.
                    activity.finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
