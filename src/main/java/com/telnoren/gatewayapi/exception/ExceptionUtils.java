/*
 * Builds RequestException failures from an ExceptionCode and detail text. The result comes either
 * as an already failed CompletableFuture or wrapped in a CompletionException for throwing inside a
 * future stage. Both public methods share getRequestException, so the message format stays the
 * same.
 */
package com.telnoren.gatewayapi.exception;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class ExceptionUtils {

    public static final <T> CompletableFuture<T> exceptionalFuture(ExceptionCode exceptionCode, String description) {
        return exceptionalFuture(getRequestException(exceptionCode, description));
    }

    public static final CompletionException completionException(ExceptionCode exceptionCode, String description) {
        return new CompletionException(getRequestException(exceptionCode, description));
    }

    private static final RequestException getRequestException(ExceptionCode code, String description) {
        String message;
        // For example, READ_ONLY with detail "x" gives the message "Property Is Read Only: x" with
        // code 300, while UNCATEGORIZED_ERROR keeps only the caller's text.
        if (code != ExceptionCode.UNCATEGORIZED_ERROR) {
            message = code.toString() + ": " + description;
        } else {
            message = description;
        }

        return new RequestException(code.code(), message);
    }

    private static final <T> CompletableFuture<T> exceptionalFuture(RequestException requestException) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(requestException);
        return future;
    }

}
