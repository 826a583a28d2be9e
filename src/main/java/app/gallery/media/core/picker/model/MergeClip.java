/*
 * A clip queued for merging: its file path, and the id that ClipGridAdapter reports for its cell.
 */
package app.gallery.media.core.picker.model;

public class MergeClip {
    public String path;
    public int id;

    public MergeClip(String path, int id) {
        this.path = path;
        this.id = id;
    }
}
