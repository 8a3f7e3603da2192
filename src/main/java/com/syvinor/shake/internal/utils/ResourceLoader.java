/*
 * Copies a picked file into the SDK's storage and describes the copy as a FeedbackAttachment; a
 * URI without a scheme is read as a plain path, any other through the ContentResolver.
 * scaleToScreen later shrinks an image attachment's file where it lies.
 */
package com.syvinor.shake.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.syvinor.shake.internal.FeedbackAttachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings picked files into the SDK's storage as attachments.
 */
public class ResourceLoader {

    /**
     * Copies the file behind the URI into the SDK's storage; null when it can't be read.
     */
    public static FeedbackAttachment loadFromUri(Context context, Uri uri) {
        // Without a scheme the URI is a bare path, so the name comes from the file itself;
        // otherwise the provider's display name is used.
        String fileName = uri.getScheme() == null ? new File(uri.getPath()).getName() : BitmapUtils.getFileName(uri, context);
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Example: "Report.Final.PNG" gives the name "Report.Final" and the extension "png"; in
        // ".hidden" the dot is at 0, so the whole text stays the name and the extension is empty.
        String extension = dot > 0 ? fileName.substring(dot + 1).toLowerCase() : "";
        String mimeType = uri.getScheme() == null ? null : context.getContentResolver().getType(uri);
        // The provider's own type wins; the extension is only a fallback, and
        // application/octet-stream is the last one.
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        // Each load gets its own folder, so picking two files with the same name gives separate
        // copies.
        File dir = new File(BitmapUtils.getStorageDir(context), BitmapUtils.uniqueSuffix());
        dir.mkdirs();
        File target = new File(dir, fileName);
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException | NullPointerException e) {
            Logger.error("Reading " + uri + " failed", e);
            return null;
        }
        return new FeedbackAttachment(target.getAbsolutePath(), mimeType, name, extension, uri.toString(), false,
                mimeType.startsWith("video"));
    }

    /**
     * Scales the attachment's image in place so that it fits a width x height box.
     */
    public static void scaleToScreen(Context context, FeedbackAttachment attachment, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(attachment.getPath());
        if (bitmap == null) {
            return;
        }
        // Capped at 1, so an image already inside the box is only re-encoded and never enlarged: a
        // 2000x1000 image in a 1000x1000 box gets scale 0.5 and becomes 1000x500.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // A PNG stays PNG; any other extension is written as JPEG at quality 90, whatever format
        // the file had.
        Bitmap.CompressFormat format = "png".equals(attachment.getExtension()) ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(attachment.getPath())) {
            scaled.compress(format, 90, out);
        } catch (IOException e) {
            Logger.error("Scaling " + attachment.getPath() + " failed", e);
        }
    }
}
