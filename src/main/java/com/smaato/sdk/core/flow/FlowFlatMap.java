package com.smaato.sdk.core.flow;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FlowFlatMap<T, U> extends Flow<U> {

    private final Publisher<T> source;
    private final Function1<? super T, ? extends Publisher<? extends U>> mapper;

    FlowFlatMap(Publisher<T> source, Function1<? super T, ? extends Publisher<? extends U>> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    void subscribeActual(Subscriber<? super U> subscriber) {
        source.subscribe(new FlatMapSubscriber<>(subscriber, mapper));
    }

    /**
     * Maps each upstream item to an inner publisher and merges their items into one downstream,
     * buffering per inner subscriber and emitting them in inner-subscription order, limited by
     * downstream demand.
     */
    private static class FlatMapSubscriber<T, U> implements Subscriber<T>, Subscription {

        private final Subscriber<? super U> downstream;
        private final Queue<InnerSubscriber<U>> innerSubscribers = new ConcurrentLinkedQueue<>();
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        private final AtomicLong requested = new AtomicLong();
        private final Function1<? super T, ? extends Publisher<? extends U>> mapper;
        private volatile Throwable error;
        private volatile boolean cancelled;
        private volatile boolean done;
        /**
         * Not volatile: it is set only in emitTerminal, which runs under the synchronized drain.
         * Once true, later onNext and onComplete calls are ignored.
         */
        private boolean terminated;

        FlatMapSubscriber(Subscriber<? super U> downstream, Function1<? super T, ? extends Publisher<? extends U>> mapper) {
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
            if (cancelled || terminated) {
                return;
            }
            final Publisher<? extends U> p;
            try {
                p = mapper.apply(t);
            } catch (Throwable e) {
                // Upstream and inners are cancelled before the error is forwarded, so no further
                // items or terminal signal follow the error.
                FlowExceptions.throwIfFatal(e);
                cancel();
                downstream.onError(e);
                return;
            }
            final InnerSubscriber<U> inner = new InnerSubscriber<>(this);
            // The inner is queued before it subscribes, so drain already sees it if the publisher
            // emits synchronously inside subscribe.
            if (innerSubscribers.offer(inner)) {
                p.subscribe(inner);
            } else {
                inner.dispose();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (cancelled) {
                FlowPlugins.onError(throwable);
                return;
            }
            error = throwable;
            done = true;
            drain();
        }

        @Override
        public void onComplete() {
            if (cancelled || terminated) {
                return;
            }
            done = true;
            drain();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n)) {
                SubscriptionHelper.addRequested(requested, n);
                // upstream is always set here, because downstream only gets this subscription from
                // onSubscribe after setOnce succeeded.
                upstream.get().request(n);
                // Items already queued in inners go out under the new demand.
                drain();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            cancelAll();
        }

        /**
         * Cancels the upstream and disposes every inner still queued. It shares drain's lock, so
         * it never interleaves with an emission pass.
         */
        synchronized void cancelAll() {
            SubscriptionHelper.cancel(upstream);
            while (!innerSubscribers.isEmpty()) {
                innerSubscribers.poll().dispose();
            }
        }

        /**
         * Walks inners in queue order and emits at most the requested count. For example, with 3
         * requested, A holding 2 and B holding 5, it emits A's 2 items then 1 of B's. An inner is
         * dropped from the list only once it is done and its queue is empty.
         */
        synchronized void drain() {
            long e = 0;
            final long requests = requested.get();

            final Iterator<InnerSubscriber<U>> it = innerSubscribers.iterator();
            while (e != requests && !cancelled && it.hasNext()) {
                final InnerSubscriber<U> inner = it.next();
                // Holding the inner queue's lock keeps this poll loop exclusive for that queue.
                synchronized (inner.queue) {
                    final Queue<U> q = inner.queue;
                    while (e != requests && !cancelled && !q.isEmpty()) {
                        downstream.onNext(q.poll());
                        e++;
                    }
                }
                if (inner.done && inner.queue.isEmpty()) {
                    it.remove();
                }
            }
            // Subtracts what this pass emitted, so the next drain uses only the remaining demand.
            SubscriptionHelper.produced(requested, e);

            if (!cancelled) {
                emitTerminal();
            }
        }

        private void emitTerminal() {
            if (!terminated && allInnersDone()) {
                terminated = true;
                if (error != null) {
                    downstream.onError(error);
                } else {
                    downstream.onComplete();
                }
            }
        }

        /**
         * An upstream error ends the stream at once, without waiting for inners. Normal completion
         * waits until upstream is done and every inner still listed has completed and been emitted.
         */
        private boolean allInnersDone() {
            if (!done) {
                return false;
            }
            if (error != null) {
                return true;
            }
            for (InnerSubscriber<U> inner : innerSubscribers) {
                if (!inner.done || !inner.queue.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Requests everything from its publisher. Items only pile up in the queue; downstream demand
     * is applied later in the parent's drain.
     */
    private static class InnerSubscriber<U> implements Disposable, Subscriber<U> {
        private final AtomicReference<Subscription> subscription = new AtomicReference<>();
        private final Queue<U> queue = new ConcurrentLinkedQueue<>();
        private final FlatMapSubscriber<?, U> parent;
        private volatile boolean done;
        /**
         * Not volatile: it is written in onNext and read in onComplete, which the publisher
         * signals one after the other.
         */
        private boolean received;

        InnerSubscriber(FlatMapSubscriber<?, U> parent) {
            this.parent = parent;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.setOnce(subscription, s)) {
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public void onNext(U u) {
            received = true;
            if (queue.offer(u)) {
                parent.drain();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // Marks itself done, then cancels the upstream and all inners before the error reaches
            // the parent, so no more inner items are merged.
            done = true;
            parent.cancelAll();
            parent.onError(throwable);
        }

        @Override
        public void onComplete() {
            done = true;
            // Downstream demand is passed upstream one item for one item. An inner that sent
            // nothing met none of it, so another upstream item is asked for in its place.
            if (!received) {
                parent.upstream.get().request(1);
            }
            parent.drain();
        }

        @Override
        public void dispose() {
            SubscriptionHelper.cancel(subscription);
        }
    }
}
