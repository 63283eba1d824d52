/*
 * Stand-in for Minecraft 1.21.1's DataResult, holding only what the mod calls.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or an error message. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * Calls the message supplier at once and keeps only the text, where the library stores the
     * supplier and builds the message only when it is read.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    /** The error message, if any. */
    public Optional<String> error() { return Optional.ofNullable(error); }
    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return error != null ? new DataResult<>(null, error) : success(f.apply(value));
    }
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return error != null ? new DataResult<>(null, error) : (DataResult<T>) f.apply(value);
    }
    @Override public String toString() { return error != null ? "DataResult.Error[" + error + "]" : "DataResult.Success[" + value + "]"; }
}
