/*
 * Passes on only the first item of the source, then completes and cancels the source.
 * TakeFirstSubscriber gives the source's own subscription to the subscriber, so downstream
 * requests and cancel reach the source directly. The done flag drops every signal that comes after
 * the first item or terminal signal.
 */
package com.smaato.sdk.core.flow;

import java.util.concurrent.atomic.AtomicReference;

class FlowTakeFirst<T> extends Flow<T> {

    private final Publisher<T> source;

    FlowTakeFirst(Publisher<T> source) {
        this.source = source;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(new TakeFirstSubscriber<>(subscriber));
    }

    private static class TakeFirstSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private volatile boolean done;

        TakeFirstSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            if (SubscriptionHelper.setOnce(upstream, subscription)) {
                // Because the raw subscription is handed on, downstream calls bypass this class's
                // request and cancel.
                downstream.onSubscribe(subscription);
            }
        }

        @Override
        public void onNext(T t) {
            if (done) {
                return;
            }
            // Sets done first, so anything that arrives later, even from a request made inside
            // downstream's onNext, is dropped. Then forwards the first item, completes, and cancels
            // upstream.
            done = true;
            downstream.onNext(t);
            downstream.onComplete();
            // Cancels through the stored reference, which holds the same subscription downstream
            // was given.
            cancel();
        }

        @Override
        public void onError(Throwable throwable) {
            if (done) {
                return;
            }
            downstream.onError(throwable);
            done = true;
        }

        @Override
        public void onComplete() {
            // A source that completes without items completes downstream with nothing emitted.
            if (done) {
                return;
            }
            downstream.onComplete();
            done = true;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n)) {
                upstream.get().request(n);
            }
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
        }
    }
}
