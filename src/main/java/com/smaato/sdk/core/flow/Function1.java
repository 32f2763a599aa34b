/*
 * Mapper type for map and flatMap; flatMap's mapper returns a Publisher.
 */
package com.smaato.sdk.core.flow;

/**
 * Turns one value into another.
 */
public interface Function1<T, R> {

    R apply(T t);
}
