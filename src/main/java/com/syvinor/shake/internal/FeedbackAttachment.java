/*
 * Holds one report attachment: its path, MIME type, name, extension, source URI, the captured,
 * video and selected flags, and two lists of canvas elements for drawings and annotations. The
 * constructor gives every instance a random UUID, and for image or captured files it copies the
 * file to an "_original" path. Setters replace the contents of the element lists in place, and
 * getters return those same lists, so callers share them.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.utils.BitmapUtils;
import com.syvinor.shake.internal.view.CanvasElement;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class FeedbackAttachment {
    private String path;
    /**
     * Stays null unless the constructor made the "_original" copy.
     */
    private String originalPath;
    private String mimeType;
    private String sourceUri;
    private String extension;
    private String name;
    private String uuid;
    private boolean captured;
    private boolean video;
    private boolean selected;

    private ArrayList<CanvasElement> drawingElements = new ArrayList<>();
    private ArrayList<CanvasElement> annotationElements = new ArrayList<>();

    public FeedbackAttachment(String path, String mimeType, String name, String extension,
                      String sourceUri, boolean captured, boolean isVideo) {
        this(path, mimeType, name, extension, sourceUri, captured, isVideo, false);
    }

    public FeedbackAttachment(String path, String mimeType, String name, String extension,
                      String sourceUri, boolean captured, boolean isVideo, boolean selected) {
        this.path = path;
        this.mimeType = mimeType;
        this.name = name;
        this.extension = extension;
        this.sourceUri = sourceUri;
        this.captured = captured;
        this.video = isVideo;
        this.selected = selected;

        // Random per instance, so two attachments for the same path still get different
        // identifiers.
        this.uuid = UUID.randomUUID().toString();

        // Images keep an untouched copy next to the edited file
        if (this.mimeType.contains("image") || captured) {
            File attachmentFile = new File(path);
            // Example: path "/cache/shot.jpeg" with name "shot" and extension "jpeg" gives
            // "/cache/shot_original.jpeg"; when "name.extension" does not appear in the path,
            // replace leaves the path unchanged.
            this.originalPath =  path.replace(this.name + "." + this.extension,
                    this.name + "_original." + this.extension);
            BitmapUtils.copyFile(attachmentFile, new File(originalPath), false);
        }
    }

    public void setDrawingElements(ArrayList<CanvasElement> elements) {
        // Copies the elements into the list this attachment owns, so later changes to the caller's
        // list do not reach it.
        this.drawingElements.clear();
        this.drawingElements.addAll(elements);
    }

    public void setAnnotationElements(ArrayList<CanvasElement> elements) {
        this.annotationElements.clear();
        this.annotationElements.addAll(elements);
    }

    public int getSizeKb() {
        // Integer division truncates: a 1536-byte file gives 1. File.length returns 0 for a
        // missing file, giving 0.
        return (int) (new File(path).length() / 1024);
    }

    public ArrayList<CanvasElement> getDrawingElements() {
        return this.drawingElements;
    }

    public ArrayList<CanvasElement> getAnnotationElements() {
        return this.annotationElements;
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public boolean isCaptured() {
        return captured;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVideo() {
        return video;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
