// Stand-in for the platform's audit log, which is not published: writes each event as a log line.
package com.pb.spectrum.api.audit.log;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAuditLogger implements AuditLogger {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

    @Override
    public void log(String source, Level level, LogEvent event, String message, Object[] args) {
        logger.info("{} {} audit event [{}]: {}", source, level, event,
                args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
