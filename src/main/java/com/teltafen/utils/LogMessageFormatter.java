/*
 * Formats each log record as one line: the local time at formatting, not the record's own
 * timestamp, then the source method name and the message.
 */
package com.teltafen.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.joda.time.LocalDateTime;

public class LogMessageFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        LocalDateTime today = new LocalDateTime();
        
        return " " + today.toString("dd/MM HH:mm:ss:SSS") + " " + record.getSourceMethodName() + ": " + record.getMessage() + "\n";
    }

}
