/*
 * Subscribes to the source on an executor, while the subscriber receives its subscription at once
 * on the calling thread. SubscribeOnSubscriber stands between them. Requests made before the
 * source has subscribed are summed in requested and handed over in onSubscribe, and later ones go
 * straight to the source. Items and terminal signals pass through on whatever thread the source
 * uses.
 */
package com.smaato.sdk.core.flow;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FlowSubscribeOn<T> extends Flow<T> {

    private final Publisher<T> source;
    private final Executor executor;

    FlowSubscribeOn(Publisher<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        final SubscribeOnSubscriber<T> subscribeOnSubscriber = new SubscribeOnSubscriber<>(subscriber);
        // The subscription is given before the source exists, so downstream may request right
        // away; those amounts wait in requested.
        subscriber.onSubscribe(subscribeOnSubscriber);
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    subscribeSource(subscribeOnSubscriber);
                }
            });
        } catch (Throwable e) {
            FlowExceptions.throwIfFatal(e);
            // If the executor refuses the task, the subscriber, which already holds its
            // subscription, ends with that error.
            subscriber.onError(e);
        }
    }

    private void subscribeSource(SubscribeOnSubscriber<T> subscribeOnSubscriber) {
        source.subscribe(subscribeOnSubscriber);
    }

    private static class SubscribeOnSubscriber<T> implements Subscriber<T>, Subscription {

        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private final AtomicLong requested = new AtomicLong();
        private final Subscriber<? super T> downstream;

        SubscribeOnSubscriber(Subscriber<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            final boolean set;
            final long r;
            // Shares request's lock, so each amount is forwarded once: either request sees
            // upstream set, or r here already holds the amount.
            synchronized (this) {
                set = SubscriptionHelper.setOnce(upstream, subscription);
                r = requested.get();
            }
            if (set) {
                // For example, a request of 5 made before the source subscribed leaves requested
                // at 5 and upstream empty, so 5 is asked for here.
                if (r > 0) {
                    subscription.request(r);
                }
            }
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
            // Lowers the pending count by one for each delivered item.
            SubscriptionHelper.produced(requested, 1L);
        }

        @Override
        public void onError(Throwable throwable) {
            downstream.onError(throwable);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n)) {
                final Subscription up;
                synchronized (this) {
                    SubscriptionHelper.addRequested(requested, n);
                    up = upstream.get();
                }
                // A null upstream means the source has not subscribed yet, and onSubscribe will
                // forward this amount.
                if (up != null) {
                    up.request(n);
                }
            }
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
        }
    }
}
