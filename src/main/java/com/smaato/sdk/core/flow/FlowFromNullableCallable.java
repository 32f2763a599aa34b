package com.smaato.sdk.core.flow;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class FlowFromNullableCallable<T> extends Flow<T> {

    private final Callable<? extends T> callable;

    FlowFromNullableCallable(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new NullableCallableSubscription<>(subscriber, callable));
    }

    /**
     * Unlike FlowFromCallable, a null result means an empty stream: it completes without onNext. A
     * thrown exception becomes onError.
     */
    private static class NullableCallableSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Callable<? extends T> callable;
        /**
         * Set by the first valid request, or by cancel, so the callable runs at most once and
         * never after cancel.
         */
        private final AtomicBoolean once = new AtomicBoolean();

        NullableCallableSubscription(Subscriber<? super T> downstream, Callable<? extends T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n) && once.compareAndSet(false, true)) {
                T t;
                try {
                    t = callable.call();
                } catch (Throwable throwable) {
                    FlowExceptions.throwIfFatal(throwable);
                    downstream.onError(throwable);
                    return;
                }
                if (t != null) {
                    downstream.onNext(t);
                }
                downstream.onComplete();
            }
        }

        /**
         * Stops a callable that has not run yet. One already running inside request still
         * delivers its result.
         */
        @Override
        public void cancel() {
            once.set(true);
        }
    }
}
