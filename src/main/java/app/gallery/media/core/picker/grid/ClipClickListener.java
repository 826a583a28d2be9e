/*
 * Forwards a tap on a cell of the merge grid to GalleryActivity.removeClip, passing the cell's
 * position, which indexes the clips in the order the grid shows them.
 */
package app.gallery.media.core.picker.grid;

import android.view.View;
import android.widget.AdapterView;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

// A tap on a clip removes it from the merge panel
public class ClipClickListener implements AdapterView.OnItemClickListener {
    public final GalleryActivity activity;

    public ClipClickListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.removeClip(position);
    }
}
