/*
 * Adds one line of the form "timestamp letter:text" to the stored log by rewriting the whole file,
 * dropping the oldest lines so the total stays under 1 MB.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.LogLevel;
import com.syvinor.shake.internal.utils.TimestampUtils;

import java.util.List;

public class LogWriter {

    private LogFileStorage storage;

    public LogWriter(LogFileStorage storage) {
        this.storage = storage;
    }

    public void writeLog(LogLevel level, String text) {
        String date = TimestampUtils.getCurrentTimestamp();
        String log = date + " " + level.getLogLetter() + ":" + text;

        List<String> logs = storage.readLogs();
        logs.add(log);

        long bytes = 0;
        // The size counts each line's bytes in the platform default charset, without line
        // separators.
        for (int i = 0; i < logs.size(); i++) {
            String logBytes = logs.get(i);
            bytes += logBytes.getBytes().length;
        }

        // Drop the oldest entries until the log is below 1 MB
        while (bytes >= 1024 * 1024) {
            String item = logs.get(0);
            long itemLength = item.getBytes().length;
            bytes -= itemLength;
            logs.remove(0);
        }

        storage.writeLogs(logs);
    }

}
