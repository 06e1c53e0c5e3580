// Stand-in for the platform's audit API, which is not published: only what this module calls.
package com.pb.spectrum.api.audit.log;

/**
 * Writes audit events.
 */
public interface AuditLogger {

    enum Level {
        INFO
    }

    void log(String source, Level level, LogEvent event, String message, Object[] args);
}
