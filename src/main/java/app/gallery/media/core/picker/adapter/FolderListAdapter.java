/*
 * Shows one row per media folder, each labelled with the folder's name. A tap does four things: it
 * stores the folder's directory in the static selectedBucket, hides the activity's folder spinner,
 * sets the activity's title and asks GalleryActivity.queryMedia for that folder's bucket. Building
 * the adapter also sets GalleryActivity.galleryMode, so the adapter must be created at the moment
 * its list is put on screen. VideoListAdapter reuses the RowHolder declared here.
 */
package app.gallery.media.core.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.media.core.picker.folder.FolderItem;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The gallery's folder list. A tap lists the media of that folder.
 */
public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.RowHolder> {
    /**
     * The directory of the folder last opened.
     */
    public static String selectedBucket;

    /**
     * This is cast from the constructor's context, so the adapter must be built with a
     * GalleryActivity or the constructor throws ClassCastException.
     */
    public GalleryActivity activity;
    public ArrayList<FolderItem> folders;

    public FolderListAdapter(Context context, ArrayList<FolderItem> folders, boolean folderListShowing) {
        this.activity = (GalleryActivity) context;
        // The caller's list is held by reference, so later changes to it show after
        // notifyDataSetChanged.
        this.folders = folders;
        // Back leaves the gallery from the folder list, and returns to it from a media list.
        GalleryActivity.galleryMode = folderListShowing ? 1 : 2;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public RowHolder(View view) {
            super(view);
            // The whole row view is cast to a TextView, so the root of list_row must be a
            // TextView.
            name = (TextView) view;
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        final FolderItem folder = folders.get(position);
        holder.name.setText(folder.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // folder.path is a file inside the folder, so its parent is the folder's
                // directory; for example /sdcard/DCIM/a.mp4 gives /sdcard/DCIM. VideoListAdapter
                // keeps only the items whose parent equals this value.
                selectedBucket = new File(folder.path).getParent();
                activity.folderSpinner.setVisibility(View.GONE);
                activity.titleText.setText(folder.name);
                activity.queryMedia(folder.name, folder.bucketId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }
}
