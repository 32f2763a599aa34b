package com.smaato.sdk.core.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * buffer, done and error belong to this instance, so all subscribers share them. Each subscriber
 * still subscribes to the source again.
 */
class FlowReplay<T> extends Flow<T> {
    private final Publisher<T> source;
    private final long capacity;
    private final Queue<T> buffer;
    private volatile boolean done;
    private volatile Throwable error;

    FlowReplay(Publisher<T> source, long capacity) {
        this.source = source;
        this.capacity = capacity;
        this.buffer = new ConcurrentLinkedQueue<>();
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(new ReplaySubscriber(subscriber));
    }

    private class ReplaySubscriber implements Subscriber<T> {

        private final Subscriber<? super T> downstream;

        ReplaySubscriber(Subscriber<? super T> subscriber) {
            this.downstream = subscriber;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            // The buffer and terminal state are read before the subscription is handed on, as a
            // synchronous source fills them inside that call. Right after onSubscribe, and
            // regardless of its requests, a subscriber receives only the items buffered before,
            // then the terminal signal stored before, if one exists.
            final List<T> buffered = new ArrayList<>(buffer);
            final boolean terminated = done;
            final Throwable terminalError = error;
            this.downstream.onSubscribe(subscription);
            for (T o : buffered) {
                this.downstream.onNext(o);
            }
            if (terminated) {
                if (terminalError != null) {
                    this.downstream.onError(terminalError);
                } else {
                    this.downstream.onComplete();
                }
            }
        }

        @Override
        public void onNext(T t) {
            // done is shared, so once any subscriber's stream has ended, signals arriving for
            // other subscribers are dropped.
            if (done) return;
            boolean offered;
            try {
                // Keeps at most capacity items by dropping the oldest. For example, with capacity
                // 2, items a, b, c leave b and c in the buffer.
                if (buffer.size() >= capacity) {
                    buffer.remove();
                }
                offered = buffer.offer(t);
            } catch (Throwable throwable) {
                FlowExceptions.throwIfFatal(throwable);
                this.downstream.onError(throwable);
                return;
            }
            if (offered) this.downstream.onNext(t);
        }

        @Override
        public void onError(Throwable throwable) {
            if (done) return;
            this.downstream.onError(throwable);
            // error is written before done, so whoever reads done as true also finds the error.
            error = throwable;
            done = true;
        }

        @Override
        public void onComplete() {
            if (done) return;
            this.downstream.onComplete();
            done = true;
        }
    }
}
