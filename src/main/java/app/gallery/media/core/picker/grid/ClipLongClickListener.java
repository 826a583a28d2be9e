/*
 * Puts the merge grid into edit mode at the pressed cell. From then on, DynamicGridView turns
 * finger moves into reorders.
 */
package app.gallery.media.core.picker.grid;

import android.view.View;
import android.widget.AdapterView;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

// A long press on a clip starts dragging it
public class ClipLongClickListener implements AdapterView.OnItemLongClickListener {
    public final GalleryActivity activity;

    public ClipLongClickListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.clipGrid.startEditMode(position);
        // Returning true consumes the long press, so no tap, and therefore no removal, follows it.
        return true;
    }
}
