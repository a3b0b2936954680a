/*
 * Extends Consumer with an error callback, so one object can take either a result or a failure.
 * The static factory builds one from two lambdas, sending accept and onError to each.
 */
package com.telnoren.gatewayapi.event;

import java.util.function.Consumer;

public interface ResultConsumer<T> extends Consumer<T> {

    void onError(Throwable throwable);

    static <V> ResultConsumer<V> createResultConsumer(Consumer<V> consumer, Consumer<Throwable> onErrorCallback) {
        return new ResultConsumer<V>() {
            @Override
            public void onError(Throwable throwable) {
                onErrorCallback.accept(throwable);
            }

            @Override
            public void accept(V v) {
                consumer.accept(v);
            }
        };
    }
}
