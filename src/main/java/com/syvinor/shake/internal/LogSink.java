/*
 * Contract for a text destination that can be written to and flushed.
 */
package com.syvinor.shake.internal;

public interface LogSink {

    void write(String text);

    void flush();

}
