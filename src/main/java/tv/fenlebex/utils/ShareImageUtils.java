package tv.fenlebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class used when sharing some content with images
 */
public class ShareImageUtils {

    /**
     * Save the image of the provided image view as a file for sharing and return its URI
     *
     * @param view image view whose bitmap is saved
     * @param context context used to build the content URI
     *
     * @return Uri, or null if the view has no bitmap or saving fails
     */
    public static Uri saveViewToUri(ImageView view, Context context) {
        Drawable drawable = view.getDrawable();
        // Only a BitmapDrawable can be saved. An empty view or any other drawable gives null.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return saveBitmapToUri(((BitmapDrawable) view.getDrawable()).getBitmap(), context);
        }
        return null;
    }

    /**
     * Save the provided bitmap as a file for sharing and return its URI
     *
     * @param bitmap BitmapDrawable with image that should be saved
     * @param context context used to build the content URI
     *
     * @return Uri
     */
    public static Uri saveDrawableToUri(BitmapDrawable bitmap, Context context) {
        // The drawable is used without a null check.
        return saveBitmapToUri(bitmap.getBitmap(), context);
    }

    /**
     * Store provided bitmap image as PNG file in the downloads directory and return its Uri
     *
     * @param bitmap image to be stored to disk
     * @param context context used to build the content URI
     *
     * @return Uri, or null if saving fails
     */
    private static Uri saveBitmapToUri(Bitmap bitmap, Context context) {
        Uri uri = null;
        try {
            // The timestamp gives each share its own file in the public Downloads directory, and
            // the file is kept there after sharing.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "share_image_" + System.currentTimeMillis() + ".png");
            // The result is ignored. If the directory is missing, FileOutputStream throws an
            // IOException, which is caught below.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                uri = FileProvider.getUriForFile(context,
                        "tv.fasternet.stb.utils.provider",
                        file);
            }
            else {
                uri = Uri.fromFile(file);
            }

        } catch (IOException e) {
            // On failure the method returns null.
            e.printStackTrace();
        }
        return uri;
    }


}
