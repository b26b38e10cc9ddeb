/*
 * Starts the JavaFX platform once per JVM and runs test code on its thread. The result or
 * exception is handed back to the waiting test thread through a future, and await repeats such
 * calls to poll a condition.
 */
package de.jensd.mqttfx;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Runs test code on the JavaFX thread.
 */
public class Fx {

    private static boolean started;

    /**
     * Synchronized together with the flag because Platform.startup throws if it is called a second
     * time; turning implicit exit off keeps the platform alive when no window is open.
     */
    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Waits at most 30 seconds; an exception thrown by the callable reaches the test wrapped
        // in an ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits until the condition, checked on the FX thread, holds.
     */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        // Checks every 50 ms for up to 15 seconds, and each check is a separate call onto the FX
        // thread.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
