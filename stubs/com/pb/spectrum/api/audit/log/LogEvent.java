// Stand-in for the platform's audit API, which is not published: only what this module calls.
package com.pb.spectrum.api.audit.log;

import java.util.ArrayList;
import java.util.List;

/**
 * An audit event: who did what to which type, with tags.
 */
public class LogEvent {
    private final String user;
    private final String type;
    private final String action;
    private final List<String> tags = new ArrayList<>();

    public LogEvent(String user, String type, String action) {
        this.user = user;
        this.type = type;
        this.action = action;
    }

    public void tag(String tag) {
        tags.add(tag);
    }

    @Override
    public String toString() {
        return "user=" + user + ", type=" + type + ", action=" + action + ", tags=" + tags;
    }
}
