package com.smaato.sdk.core.flow;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class FlowFromCallable<T> extends Flow<T> {

    private final Callable<T> callable;

    FlowFromCallable(Callable<T> callable) {
        this.callable = callable;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new CallableSubscription<>(subscriber, callable));
    }

    private static class CallableSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Callable<T> callable;
        /**
         * Set by the first valid request, or by cancel, so the callable runs at most once and
         * never after cancel.
         */
        private final AtomicBoolean once = new AtomicBoolean();

        CallableSubscription(Subscriber<? super T> downstream, Callable<T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        @Override
        public void request(long n) {
            // The callable runs on the first valid request, not at subscribe. A thrown exception
            // becomes onError.
            if (SubscriptionHelper.validate(downstream, n) && once.compareAndSet(false, true)) {
                T t;
                try {
                    t = callable.call();
                } catch (Throwable throwable) {
                    FlowExceptions.throwIfFatal(throwable);
                    downstream.onError(throwable);
                    return;
                }

                // A null result is reported as an error. A non-null result gives exactly one
                // onNext followed by onComplete.
                if (t == null) {
                    downstream.onError(new NullPointerException("The value from producer is null"));
                } else {
                    downstream.onNext(t);
                    downstream.onComplete();
                }
            }
        }

        /**
         * Stops a callable that has not run yet. One already running inside request still
         * delivers its value.
         */
        @Override
        public void cancel() {
            once.set(true);
        }
    }
}
