/*
 * A test subscriber that stores each signal in package-private fields the tests read directly. It
 * can also make a second request from inside onNext, to check how sources and operators handle
 * demand added during delivery. Its lists and counter have no synchronization; the executor tests
 * run queued tasks on the test thread through runAll.
 */
package com.smaato.sdk.core.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what it receives. It requests initialRequest in onSubscribe, and requestOnFirstItem from
 * inside the first onNext, or nothing for 0.
 */
class RecordingSubscriber<T> implements Subscriber<T> {

    final List<T> items = new ArrayList<>();
    final List<Throwable> errors = new ArrayList<>();
    int completions;
    Subscription subscription;
    private final long initialRequest;
    private final long requestOnFirstItem;

    RecordingSubscriber(long initialRequest, long requestOnFirstItem) {
        this.initialRequest = initialRequest;
        this.requestOnFirstItem = requestOnFirstItem;
    }

    static <T> RecordingSubscriber<T> subscribe(Publisher<T> flow, long initialRequest) {
        return subscribe(flow, initialRequest, 0);
    }

    static <T> RecordingSubscriber<T> subscribe(Publisher<T> flow, long initialRequest, long requestOnFirstItem) {
        RecordingSubscriber<T> subscriber = new RecordingSubscriber<>(initialRequest, requestOnFirstItem);
        flow.subscribe(subscriber);
        return subscriber;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        // Stored before requesting, because a synchronous source calls onNext inside request, and
        // onNext may use this field for its own request.
        this.subscription = subscription;
        if (initialRequest != 0) {
            subscription.request(initialRequest);
        }
    }

    @Override
    public void onNext(T t) {
        items.add(t);
        // The size check holds only for the first item, so the extra request happens once. For
        // fromArray(1, 2, 3) with 1 and 2, request(1) brings item 1, whose onNext asks for 2 more,
        // which brings 2 and 3.
        if (items.size() == 1 && requestOnFirstItem != 0) {
            subscription.request(requestOnFirstItem);
        }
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
