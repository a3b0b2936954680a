/*
 * Pairs a future for a command's string result with a separately supplied cached string; both are
 * fixed at construction and returned unchanged.
 */
package com.telnoren.gatewayapi;

import java.util.concurrent.CompletableFuture;

public class CommandData {

    /**
     * This class never completes or reads the future; it only stores and returns it.
     */
    private final CompletableFuture<String> commandResult;
    private final String cachedResult;

    public CommandData(CompletableFuture<String> future, String cacheResult) {
        this.commandResult = future;
        this.cachedResult = cacheResult;
    }

    public CompletableFuture<String> getCommandResult() {
        return commandResult;
    }

    public String getCachedResult() {
        return cachedResult;
    }
}
