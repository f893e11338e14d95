/*
 * Keeps a process-wide, concurrent map from ILog subtypes to the appender registered for each;
 * registering the same class again replaces the earlier appender. The exact lookup reads the map
 * directly. The ByType lookups scan the entries and return the first key that is the given type or
 * a subtype of it, so with several matches the result depends on ConcurrentHashMap iteration
 * order. getLogClass maps an appender back to its class key.
 */
package com.calvatro.project.component.log;

import com.calvatro.project.component.log.appender.LogAppender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Being abstract with a private constructor leaves only the static methods usable.
 */
public abstract class LogAppenderRegistry {

    private static Map<Class<? extends ILog>, LogAppender<? extends ILog>> registry = new ConcurrentHashMap<>();

    private LogAppenderRegistry(){}

    public static void register(Class<? extends ILog> rscClass, LogAppender<? extends ILog> logAppender) {
        registry.put(rscClass, logAppender);
    }

    public static LogAppender<? extends ILog> getLogAppender(Class<? extends ILog> rscClass) {
        return registry.get(rscClass);
    }

    public static <T extends ILog> LogAppender<? extends T> getLogAppenderByType(Class<T> rscClass) {
        for(Map.Entry<Class<? extends ILog>, LogAppender<? extends ILog>> entry: registry.entrySet()) {
            // Asking for ILog.class matches any entry; null is returned when none matches.
            if(rscClass.isAssignableFrom(entry.getKey())) {
                return (LogAppender<? extends T> )entry.getValue();
            }
        }
        return null;
    }

    public static <T extends ILog> Class<? extends T> getLogClassByType(Class<T> rscClass) {
        for(Map.Entry<Class<? extends ILog>, LogAppender<? extends ILog>> entry: registry.entrySet()) {
            if(rscClass.isAssignableFrom(entry.getKey())) {
                return (Class<? extends T> )entry.getKey();
            }
        }
        return null;
    }
    
    public static Class<? extends ILog> getLogClass(LogAppender<? extends ILog> appender) {
        for(Map.Entry<Class<? extends ILog>, LogAppender<? extends ILog>> entry: registry.entrySet()) {
            // Matches when the given appender's class equals the registered appender's class or
            // extends it, so a subclass instance finds its parent's key.
            if(entry.getValue().getClass().isAssignableFrom(appender.getClass())) {
                return entry.getKey();
            }
        }
        return null;
    }
    
}
