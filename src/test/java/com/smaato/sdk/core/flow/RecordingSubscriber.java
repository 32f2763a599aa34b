package com.smaato.sdk.core.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what it receives. It requests initialRequest in onSubscribe, or nothing for 0.
 */
class RecordingSubscriber<T> implements Subscriber<T> {

    final List<T> items = new ArrayList<>();
    final List<Throwable> errors = new ArrayList<>();
    int completions;
    Subscription subscription;
    private final long initialRequest;

    RecordingSubscriber(long initialRequest) {
        this.initialRequest = initialRequest;
    }

    static <T> RecordingSubscriber<T> subscribe(Publisher<T> flow, long initialRequest) {
        RecordingSubscriber<T> subscriber = new RecordingSubscriber<>(initialRequest);
        flow.subscribe(subscriber);
        return subscriber;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        this.subscription = subscription;
        if (initialRequest != 0) {
            subscription.request(initialRequest);
        }
    }

    @Override
    public void onNext(T t) {
        items.add(t);
    }

    @Override
    public void onError(Throwable throwable) {
        errors.add(throwable);
    }

    @Override
    public void onComplete() {
        completions++;
    }
}
