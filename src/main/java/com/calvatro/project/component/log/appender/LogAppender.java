/*
 * Writes batches of ILog entries; each default append method delegates to the other, so an
 * implementation overrides one of them to end the delegation.
 */
package com.calvatro.project.component.log.appender;

import com.google.common.collect.Lists;
import com.calvatro.project.component.log.ILog;

import java.util.List;

public interface LogAppender<L extends ILog> {
    default void append(List<L> logs) throws Exception {
        for (L log : logs) {
            append(log);
        }
    }

    default void append(L log) throws Exception {
        append(Lists.newArrayList(log));
    }
}
