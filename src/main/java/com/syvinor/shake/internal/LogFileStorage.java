/*
 * Keeps a list of text lines, one line per entry, in the single file whose path LogFileLocator
 * gives for the context. writeLogs replaces the whole file on every call, and readLogs returns its
 * lines in order.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class LogFileStorage {

    private Context context;

    public LogFileStorage(Context context) {
        this.context = context;
    }

    /**
     * Creates an empty file when none exists, so a first read returns an empty list rather than
     * failing; a creation failure is only logged.
     */
    private File getLogFile() {
        File shakeLog = LogFileLocator.getLogFile(context);
        if (!shakeLog.exists()) {
            try {
                shakeLog.createNewFile();
            } catch (IOException e) {
                Logger.error("createNewFile failed!", e);
            }
        }

        return shakeLog;
    }

    public void writeLogs(List<String> logs) {
        try {
            // The old file is deleted and a fresh one created, so afterwards the file holds
            // exactly the given list; callers must pass the whole list, not just new lines.
            deleteLogFile();
            File logFile = getLogFile();
            FileOutputStream fileOutputStream = new FileOutputStream(logFile);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            for (String log : logs) {
                printWriter.println(log);
            }
            printWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Logger.error("File write failed!", e);
        }
    }

    public List<String> readLogs() {
        List<String> fileContent = new ArrayList<>();

        // try-with-resources closes both readers even when reading fails partway, and the lines
        // read so far stay in the result.
        try (FileReader fileReader = new FileReader(getLogFile());
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                fileContent.add(line);
            }
        } catch (IOException e) {
            Logger.error("File read failed!", e);
        }

        return fileContent;
    }

    private void deleteLogFile() {
        File logFile = LogFileLocator.getLogFile(context);
        if (logFile.exists()) {
            logFile.delete();
        }
    }
}
