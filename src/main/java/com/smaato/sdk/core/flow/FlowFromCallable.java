package com.smaato.sdk.core.flow;

import java.util.concurrent.Callable;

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

        CallableSubscription(Subscriber<? super T> downstream, Callable<T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        @Override
        public void request(long n) {
            // The callable runs on a valid request, not at subscribe. A thrown exception becomes
            // onError.
            if (SubscriptionHelper.validate(downstream, n)) {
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
         * Has no effect, because the value is produced synchronously inside request.
         */
        @Override
        public void cancel() {
        }
    }
}
