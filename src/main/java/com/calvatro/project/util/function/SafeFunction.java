/*
 * Lets lambdas that throw checked exceptions fit java.util.function types, e.g. in a stream map or
 * forEach. Each adapter calls the wrapped lambda and passes any Exception to
 * ExceptionUtils.wrap2Runtime, then throws what that returns. Errors are not caught and pass
 * through as they are.
 */
package com.calvatro.project.util.function;

import com.calvatro.util.exception.ExceptionUtils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Turns lambdas that throw checked exceptions into plain functions that rethrow them unchecked.
 */
public abstract class SafeFunction {

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    public static <T, R> Function<T, R> function(ThrowingFunction<T, R> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                // The throw ends the lambda on this path, so the function adapter needs no return
                // value after the catch.
                throw ExceptionUtils.wrap2Runtime(e);
            }
        };
    }

    public static <T> Consumer<T> consumer(ThrowingConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw ExceptionUtils.wrap2Runtime(e);
            }
        };
    }
}
