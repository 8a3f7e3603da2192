/*
 * Keeps only report files that exist and are at most 5242880 bytes (5 MiB), then keeps at most the
 * first ten of those, in their original order.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.report.ShakeFile;

import java.util.ArrayList;
import java.util.List;

public class AttachmentFilter {

    private List<ShakeFile> filterValidFiles(List<ShakeFile> files) {
        List<ShakeFile> validFiles = new ArrayList<>();
        for (ShakeFile file : files) {
            if (file.exists() && file.getFileSize() <= 5242880L) {
                validFiles.add(file);
            }
        }
        return validFiles;
    }

    private List<ShakeFile> limitToTen(List<ShakeFile> files) {
        // Below ten the same list object is returned, not a copy; at ten or more a new list of the
        // first ten is made.
        if (files.size() >= 10) {
            return new ArrayList<>(files.subList(0, 10));
        }
        return files;
    }

    public List<ShakeFile> filter(List<ShakeFile> files) {
        return limitToTen(filterValidFiles(files));
    }
}
