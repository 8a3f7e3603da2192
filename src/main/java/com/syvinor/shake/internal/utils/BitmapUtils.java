package com.syvinor.shake.internal.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Size;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Files and images of the SDK, kept in the app's private storage.
 */
public class BitmapUtils {

    public static File getStorageDir(Context context) {
        File dir = new File(context.getFilesDir(), "shake");
        dir.mkdirs();
        return dir;
    }

    public static String uniqueSuffix() {
        return System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Saves a JPEG named after the id in the storage directory and returns its path.
     */
    public static String saveBitmap(Bitmap bitmap, Context context, String id) throws FileNotFoundException {
        return saveBitmap(bitmap, new File(getStorageDir(context), id + ".jpeg").getAbsolutePath(), context);
    }

    /**
     * Saves a JPEG at the path and returns the path.
     */
    public static String saveBitmap(Bitmap bitmap, String path, Context context) throws FileNotFoundException {
        File file = new File(path);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Logger.error("Closing " + file + " failed", e);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * The system's thumbnail of a content URI such as a video; null where there is none.
     */
    public static Bitmap createThumbnail(Context context, String uri, int width, int height) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            return context.getContentResolver().loadThumbnail(Uri.parse(uri), new Size(width, height), null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * The file's name without its extension.
     */
    public static String getFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The display name of a content URI, or its last path segment.
     */
    public static String getFileName(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index < 0) {
                    index = cursor.getColumnIndex("_display_name");
                }
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static void delete(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies source to target; a file onto itself is left as it is. With deleteSource the source
     * is removed after the copy.
     */
    public static void copyFile(File source, File target, boolean deleteSource) {
        if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.error("Copying " + source + " failed", e);
            return;
        }
        if (deleteSource) {
            source.delete();
        }
    }
}
