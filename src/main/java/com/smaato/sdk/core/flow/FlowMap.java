/*
 * Applies a function to each source item, one for one, and passes the result on. MapSubscriber
 * sits between source and subscriber as both. It hands itself to the subscriber as the
 * subscription and forwards every request amount unchanged to the source. Its shared cancelled and
 * done flags silence later signals after a cancel, a terminal signal or a mapper failure.
 */
package com.smaato.sdk.core.flow;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FlowMap<T, U> extends Flow<U> {

    private final Publisher<T> upstream;
    private final Function1<? super T, ? extends U> mapper;

    FlowMap(Publisher<T> upstream, Function1<? super T, ? extends U> mapper) {
        this.upstream = upstream;
        this.mapper = mapper;
    }

    @Override
    void subscribeActual(Subscriber<? super U> subscriber) {
        upstream.subscribe(new MapSubscriber<>(subscriber, mapper));
    }

    private static class MapSubscriber<T, U> implements Subscriber<T>, Subscription {

        private final Subscriber<? super U> downstream;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private final AtomicLong requested = new AtomicLong();
        private final Function1<? super T, ? extends U> mapper;
        private volatile boolean cancelled;
        private volatile boolean done;

        MapSubscriber(Subscriber<? super U> downstream, Function1<? super T, ? extends U> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            if (SubscriptionHelper.setOnce(upstream, subscription)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            if (cancelled || done) {
                return;
            }
            final U u;
            try {
                u = mapper.apply(t);
            } catch (Throwable e) {
                FlowExceptions.throwIfFatal(e);
                // Upstream is cancelled before the error is forwarded, and done drops what a source
                // still sends, so the mapper is not called again and no second terminal follows.
                SubscriptionHelper.cancel(upstream);
                done = true;
                downstream.onError(e);
                return;
            }
            // The demand count is lowered by one for each item delivered.
            downstream.onNext(u);
            SubscriptionHelper.produced(requested, 1L);
        }

        @Override
        public void onError(Throwable throwable) {
            // A second error, or one arriving after cancel, goes to FlowPlugins.onError instead,
            // so it is not delivered to downstream.
            if (cancelled || done) {
                FlowPlugins.onError(throwable);
                return;
            }
            downstream.onError(throwable);
            done = true;
        }

        @Override
        public void onComplete() {
            if (cancelled || done) {
                return;
            }
            downstream.onComplete();
            done = true;
        }

        @Override
        public void request(long n) {
            // Each source item yields exactly one output item, so downstream demand is forwarded
            // as is; a request for 3 here asks the source for 3.
            if (SubscriptionHelper.validate(downstream, n)) {
                SubscriptionHelper.addRequested(requested, n);
                upstream.get().request(n);
            }
        }

        @Override
        public void cancel() {
            // Cancels the source first. The flag then makes onNext, onError and onComplete drop or
            // reroute anything the source still sends.
            SubscriptionHelper.cancel(upstream);
            cancelled = true;
        }
    }
}
