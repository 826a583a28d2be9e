/*
 * Keeps the order of mergeClips in step with a drag on the grid. Each step that DynamicGridView
 * reports is applied to the static list, and then the grid adapter is told to redraw.
 */
package app.gallery.media.core.picker.grid;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.config.DynamicGridView;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

// Moves the dragged clip in mergeClips to the cell it is dragged over
public class ClipDragListener implements DynamicGridView.OnDragListener {
    public final GalleryActivity activity;

    public ClipDragListener(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDragPositionsChanged(int oldPosition, int newPosition) {
        // remove shifts the later clips left before the insert. For example, moving 0 to 2 in
        // [A,B,C] gives [B,A] after... no: remove gives [B,C], then the insert gives [B,C,A].
        GalleryActivity.mergeClips.add(newPosition, GalleryActivity.mergeClips.remove(oldPosition));
        activity.clipAdapter.notifyDataSetChanged();
    }
}
