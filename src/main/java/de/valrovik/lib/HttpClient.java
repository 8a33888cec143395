/*
 * Supplies POI icons: the constructor loads the id-to-file table from the native glue once, and
 * getIcon decodes an id's file scaled to the screen density.
 */
package de.valrovik.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.SparseArray;

/**
 * Supplies the POI icons of the loaded dataset, scaled to the screen density.
 */
public class HttpClient {

    private final SparseArray<String> iconFiles;
    private final BitmapFactory.Options options;

    public HttpClient(int dpi) {
        iconFiles = JNIGlue.getInstance().poiBitmapFiles();
        options = new BitmapFactory.Options();
        // The decoder scales by target over source density, so at 320 dpi each icon comes out
        // twice its stored size.
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inTargetDensity = dpi;
    }

    public boolean hasIcon(int id) {
        return iconFiles.get(id) != null;
    }

    public Bitmap getIcon(int id) {
        return BitmapFactory.decodeFile(iconFiles.get(id), options);
    }
}
