/*
 * Holds the fluent API. Static entries build a source, and each instance entry wraps this as the
 * upstream of a new operator. A chain is therefore a nest of objects that does no work until
 * subscribe. subscribe only delegates to subscribeActual, and each call starts its own stream, as
 * Publisher requires.
 */
package com.smaato.sdk.core.flow;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The public entry of the library. Each static entry creates a source and each instance entry
 * adds an operator, named after the class it builds. subscribe hands the subscriber to that
 * class's subscribeActual.
 */
public abstract class Flow<T> implements Publisher<T> {

    @SafeVarargs
    public static <T> Flow<T> fromArray(T... items) {
        return new FlowFromArray<>(items);
    }

    public static <T> Flow<T> fromIterable(Iterable<T> iterable) {
        return new FlowFromIterable<>(iterable);
    }

    public static <T> Flow<T> fromCallable(Callable<T> callable) {
        return new FlowFromCallable<>(callable);
    }

    public static <T> Flow<T> fromNullableCallable(Callable<? extends T> callable) {
        return new FlowFromNullableCallable<>(callable);
    }

    public static <T> Flow<T> fromAction(Action0 action) {
        return new FlowFromAction<>(action);
    }

    public <U> Flow<U> map(Function1<? super T, ? extends U> mapper) {
        return new FlowMap<>(this, mapper);
    }

    /**
     * The mapper returns one Publisher per item, and tests expect the inner items in order: for
     * inners of 1 and 2 that is 1, 10, 2, 20.
     */
    public <U> Flow<U> flatMap(Function1<? super T, ? extends Publisher<? extends U>> mapper) {
        return new FlowFlatMap<>(this, mapper);
    }

    /**
     * observeOn moves delivery onto the executor, while subscribeOn moves the subscription to the
     * source there, as ExecutorsTest checks.
     */
    public Flow<T> observeOn(Executor executor) {
        return new FlowObserveOn<>(this, executor);
    }

    public Flow<T> subscribeOn(Executor executor) {
        return new FlowSubscribeOn<>(this, executor);
    }

    public Flow<T> replay(long capacity) {
        return new FlowReplay<>(this, capacity);
    }

    public Flow<T> startWith(T value) {
        return new FlowStartWith<>(this, value);
    }

    public Flow<T> takeFirst() {
        return new FlowTakeFirst<>(this);
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        subscribeActual(subscriber);
    }

    /**
     * Package-private, so only a class in this package can override it and extend Flow.
     */
    abstract void subscribeActual(Subscriber<? super T> subscriber);
}
