/*
 * Reads the last 1000 logcat entries in the long format by running the logcat command, and turns
 * each entry into a ConsoleLogEvent with a reformatted timestamp and a one-line message.
 * readLogcat writes a fixed marker line before every entry header, getConsoleLogs splits the
 * output on that marker, and parseLogLine parses each chunk. A failure at any stage is logged and
 * gives an empty string, an empty list or a skipped entry rather than an exception. The calendar
 * and date format are instance state shared by every parse.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.ConsoleLogEvent;
import com.syvinor.shake.internal.utils.TimestampUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleLogReader {

    /**
     * Only the current year is read from this, because logcat timestamps carry month and day but
     * no year.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private String readLogcat() {
        StringBuilder log = new StringBuilder();
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // "-t 1000" limits output to the most recent 1000 lines, and "-v long" puts each
            // entry's header, in square brackets, on a line of its own.
            process = Runtime.getRuntime().exec("logcat -v long -t 1000");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines starting with "---" are logcat's buffer banners, not log content.
                if (line.startsWith("---")) {
                    continue;
                }

                // Separate all logs
                Pattern pattern = Pattern.compile("^\\[ .* \\]\\s*$");
                Matcher matcher = pattern.matcher(line);
                // Each header line gets the marker line written before it, so every chunk left
                // after splitting starts with its header.
                if (matcher.find()) {
                    log.append("NUcUDJtM2Z6GuQQnG4PordFwXDdLWQo3FjDubsMUmcwQi3U8s");
                    log.append("\n");
                }

                log.append(line);
                log.append("\n");
            }
        } catch (Exception e) {
            Logger.error("Failed to get logcat output", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            // destroy ends the logcat process even when reading stopped early on an exception.
            if (process != null) {
                process.destroy();
            }
        }
        return log.toString();
    }

    public List<ConsoleLogEvent> getConsoleLogs() {
        List<ConsoleLogEvent> logs = new ArrayList<>();

        try {
            String output = readLogcat();
            // Any empty chunk the split produces is dropped, because parseLogLine returns null for
            // it.
            String[] splittedLogs = output.split("NUcUDJtM2Z6GuQQnG4PordFwXDdLWQo3FjDubsMUmcwQi3U8s\\n");
            for (String splittedLog : splittedLogs) {
                ConsoleLogEvent parsedLog = parseLogLine(splittedLog);
                if (parsedLog != null) {
                    logs.add(parsedLog);
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to parse console logs", e);
        }

        return logs;
    }

    /**
     * Parses a full "yyyy-MM-dd HH:mm:ss.SSS" string with the shared format and reformats it
     * through TimestampUtils; returns an empty string when parsing fails.
     */
    public String parseTimestamp(String timestamp) {
        try {
            Date date = dateFormat.parse(timestamp);
            if (date != null) {
                return TimestampUtils.formatTimestamp(date.getTime());
            }
        } catch (ParseException e) {
            Logger.error("Failed parsing date", e);
        }

        return "";
    }

    private ConsoleLogEvent parseLogLine(String unparsedLog) {
        String tag = "";
        try {
            if (StringUtils.isNullOrEmpty(unparsedLog)) {
                return null;
            }

            // Separates the header line from the message; the limit of 2 keeps a multi-line
            // message whole, and a chunk with no newline gives no event.
            String[] logLineParts = unparsedLog.split("\\n", 2);

            if (logLineParts.length > 1) {
                String basicInfo = logLineParts[0];
                String message = logLineParts[1];

                // Strips the surrounding "[ " and " ]" from the header.
                basicInfo = basicInfo.replaceAll("^\\[\\s+", "");
                basicInfo = basicInfo.replaceAll("\\s+\\]$", "");

                message = message.replaceAll("^\\s+", "");
                message = message.replaceAll("\\s+$", "");

                // Make sure message is not too long
                if (message.length() > 5000) {
                    // Example: a 6200-character message keeps only characters 0 to 4999.
                    message = message.substring(0, 5000);
                }

                String timestampAsString = "";

                Pattern timestampPattern = Pattern.compile("[0-9]+-[0-9]+ [0-9]+:[0-9]+:[0-9]+.[0-9]+");
                Matcher timestampMatcher = timestampPattern.matcher(basicInfo);
                // The matched month-day and time text is removed from the header so the later
                // patterns don't see it, and it gets the current year prepended to fit dateFormat.
                if (timestampMatcher.find()) {
                    int year = calendar.get(Calendar.YEAR);
                    String matchedTimestamp = timestampMatcher.group();
                    basicInfo = basicInfo.replace(matchedTimestamp, "");
                    matchedTimestamp = year + "-" + matchedTimestamp;
                    timestampAsString = parseTimestamp(matchedTimestamp);
                }

                String level = "";
                // Finds the first run of optional digits, a colon and optional digits, then trims
                // it; for a header remainder such as " 1234: 5678 D/Tag" this gives "1234: 5678".
                Pattern levelPattern = Pattern.compile("\\s*[0-9]*\\s*:\\s*[0-9]*\\s*");
                Matcher levelMatcher = levelPattern.matcher(basicInfo);
                if (levelMatcher.find()) {
                    String matchedLevel = levelMatcher.group();
                    matchedLevel = matchedLevel.replaceAll("^\\s+", "");
                    matchedLevel = matchedLevel.replaceAll("\\s+$", "");
                    level = matchedLevel;
                }

                // Matches from a non-digit character that is directly followed by a slash to the
                // end of the header, then trims it; for " 1234: 5678 D/Tag" that is "D/Tag".
                Pattern levelNamePattern = Pattern.compile("[^0-9]\\/.*");
                Matcher levelNameMatcher = levelNamePattern.matcher(basicInfo);
                if (levelNameMatcher.find()) {
                    String matchedLevelName = levelNameMatcher.group();
                    matchedLevelName = matchedLevelName.replaceAll("^\\s+", "");
                    matchedLevelName = matchedLevelName.replaceAll("\\s+$", "");
                    tag = matchedLevelName;
                }

                ConsoleLogEvent logResult = new ConsoleLogEvent();
                // Example message: "1234: 5678 D/Tag: hello".
                logResult.setMessage(level + " " + tag + ": " + message);
                logResult.setTimestamp(timestampAsString);
                return logResult;
            }
        } catch (Exception e) {
            Logger.error("Failed to parse console logs", e);
        }
        return null;
    }
}
