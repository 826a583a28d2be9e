/*
 * Plain data for one row of FolderListAdapter: its bucket id, display name, one file path and a
 * selected flag.
 */
package app.gallery.media.core.picker.folder;

/**
 * A MediaStore bucket. path is one of its files; two items are the same folder when their bucket
 * ids match.
 */
public class FolderItem {
    public int bucketId;
    public String name;
    public String path;
    public boolean selected;

    public FolderItem(int bucketId, String name, String path, boolean selected) {
        this.bucketId = bucketId;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // name, path and selected are ignored, so contains or remove on a list matches the first
        // item with the same bucket.
        return o instanceof FolderItem && ((FolderItem) o).bucketId == bucketId;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so any two items that are equal by bucket always hash alike.
        return bucketId;
    }
}
