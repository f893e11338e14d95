/*
 * Base class for log appenders: each new instance registers itself with LogAppenderRegistry, keyed
 * by the log type ReflectUtils resolves at index 0 from the runtime subclass.
 */
package com.calvatro.project.component.log.appender;

import com.calvatro.project.component.log.ILog;
import com.calvatro.project.component.log.LogAppenderRegistry;
import com.calvatro.util.reflect.ReflectUtils;

public abstract class AbstractLogAppender<L extends ILog> implements LogAppender<L> {
    protected AbstractLogAppender() {
        // 初始化时注册该appender
        Class<? extends ILog> c = (Class<? extends ILog>) ReflectUtils.getSuperClassGenericType(getClass(), 0);
        // Runs before the subclass constructor body, so subclass fields are not yet set when the
        // registry receives this instance.
        LogAppenderRegistry.register(c, this);
    }
}
