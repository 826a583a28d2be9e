/*
 * Finishes the gallery activity held in GalleryActivity.instance and clears that reference; it
 * does nothing when none is set.
 */
package com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui;

public class GalleryExitHandler {

    // Closes the open gallery
    public static void handleExit() {
        if (GalleryActivity.instance != null) {
            GalleryActivity.instance.finish();
            GalleryActivity.instance = null;
        }
    }
}
