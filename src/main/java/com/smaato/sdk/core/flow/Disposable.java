/*
 * Package-private, so only code in this package can implement it.
 */
package com.smaato.sdk.core.flow;

/**
 * Something that holds a resource until dispose releases it.
 */
interface Disposable {

    void dispose();
}
