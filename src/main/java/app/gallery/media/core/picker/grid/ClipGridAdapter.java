/*
 * Feeds the merge panel's grid from a list of MergeClip that it holds by reference. Reorders and
 * removals made elsewhere on that same list therefore show once notifyDataSetChanged is called.
 */
package app.gallery.media.core.picker.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.gallery.media.core.picker.model.MergeClip;

import com.Quavotia.popupplayer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The merge panel's cells: one per clip, showing its file name, square at the given column count.
 */
public class ClipGridAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<MergeClip> clips;
    public int columns;

    public ClipGridAdapter(Context context, ArrayList<MergeClip> clips, int columns) {
        this.context = context;
        this.clips = clips;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        return clips.size();
    }

    @Override
    public Object getItem(int position) {
        return clips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The clip's own id is returned rather than its position, so a cell keeps its id as it
        // moves.
        return clips.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, so the root of clip_cell must be a TextView.
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.clip_cell, parent, false));
        cell.setText(new File(clips.get(position).path).getName());
        // The minimum height is the grid's width divided by columns; for example, 1080 px over 3
        // columns gives 360 px. Before layout the width is 0, so the height is 0 too. columns must
        // not be zero, or the division throws.
        cell.setMinHeight(parent.getWidth() / columns);
        return cell;
    }
}
