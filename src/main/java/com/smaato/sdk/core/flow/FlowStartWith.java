/*
 * Puts one fixed value in front of whatever the source emits. The subscriber gets the source's
 * subscription directly, so its requests and cancel go straight to the source. The emitted flag
 * makes the value go out once, before the first item or terminal signal.
 */
package com.smaato.sdk.core.flow;

class FlowStartWith<T> extends Flow<T> {

    private final Publisher<T> source;
    private final T value;

    FlowStartWith(Publisher<T> source, T value) {
        this.source = source;
        this.value = value;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(new StartWithSubscriber<>(subscriber, value));
    }

    private static class StartWithSubscriber<T> implements Subscriber<T> {

        private final Subscriber<? super T> downstream;
        private final T value;
        private volatile boolean emitted;

        StartWithSubscriber(Subscriber<? super T> downstream, T value) {
            this.downstream = downstream;
            this.value = value;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            // There is no wrapping subscription, so the start value is not counted against
            // downstream requests.
            downstream.onSubscribe(subscription);
        }

        @Override
        public void onNext(T t) {
            // The start value is sent just before the first source item, or before the terminal
            // signal of a source that sent none.
            if (!emitted) {
                downstream.onNext(value);
                emitted = true;
            }
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable throwable) {
            if (!emitted) {
                downstream.onNext(value);
                emitted = true;
            }
            // An erroring source still yields the start value first, so downstream sees the value
            // and then the error.
            downstream.onError(throwable);
        }

        @Override
        public void onComplete() {
            if (!emitted) {
                downstream.onNext(value);
                emitted = true;
            }
            downstream.onComplete();
        }
    }
}
