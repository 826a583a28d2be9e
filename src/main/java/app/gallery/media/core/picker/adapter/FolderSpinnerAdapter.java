/*
 * Holds the folder names for the gallery's spinner and draws each one with the given row layout,
 * through ArrayAdapter's default view.
 */
package app.gallery.media.core.picker.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class FolderSpinnerAdapter extends ArrayAdapter<String> {

    public FolderSpinnerAdapter(Context context, List<String> items, int layout) {
        super(context, layout, items);
    }
}
