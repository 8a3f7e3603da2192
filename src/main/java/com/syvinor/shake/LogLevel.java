package com.syvinor.shake;

/**
 * Level of a custom log entry, with the letter used in the SDK's log file.
 */
public enum LogLevel {
    VERBOSE("V"),
    DEBUG("D"),
    INFO("I"),
    WARN("W"),
    ERROR("E");

    private final String logLetter;

    LogLevel(String logLetter) {
        this.logLetter = logLetter;
    }

    public String getLogLetter() {
        return logLetter;
    }
}
