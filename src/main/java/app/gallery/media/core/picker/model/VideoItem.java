/*
 * One entry of the gallery's media lists, holding the file's path and an isAd flag.
 */
package app.gallery.media.core.picker.model;

public class VideoItem {
    public String path;
    public boolean isAd;

    public VideoItem(String path, boolean isAd) {
        this.path = path;
        this.isAd = isAd;
    }
}
