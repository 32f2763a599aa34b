/*
 * Contract that RecordingSubscriber and Example implement; both request their demand in
 * onSubscribe.
 */
package com.smaato.sdk.core.flow;

/**
 * Receives onSubscribe first, then items only as far as it requested them through the
 * subscription, then at most one of onError and onComplete.
 */
public interface Subscriber<T> {

    void onSubscribe(Subscription subscription);

    void onNext(T t);

    void onError(Throwable throwable);

    void onComplete();
}
