/*
 * Stand-in for Minecraft 1.21.1's Codec, holding only what the mod calls.
 */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Encodes a value into any DynamicOps format and decodes it back. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
        @Override public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    };
    Codec<Byte> BYTE = number(Number::byteValue);
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    };

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N v) { return DataResult.success(ops.createNumeric(v)); }
            @Override public <T> DataResult<N> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(convert); }
        };
    }

    /** An int codec that rejects values outside [min, max]. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer v) { return check.apply(v).flatMap(ok -> INT.encodeStart(ops, ok)); }
            @Override public <T> DataResult<Integer> parse(DynamicOps<T> ops, T in) { return INT.parse(ops, in).flatMap(check); }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }
    /** Always decodes to a value from the supplier; encodes as an empty map. */
    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        // Decoding here ignores the input and always succeeds, whereas the library builds unit
        // from a unit map codec, so its decode fails on input that is not a map.
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) { return DataResult.success(ops.createMap(Map.of())); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T in) { return DataResult.success(value.get()); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S v) { return self.encodeStart(ops, from.apply(v)); }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T in) { return self.parse(ops, in).map(to); }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            // Returns only the first failing element's error, while the library encodes the
            // remaining elements too and joins all their messages.
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                for (A v : values) {
                    DataResult<T> r = self.encodeStart(ops, v);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
            // Parsing stops at the first element that fails and gives back no partial list,
            // whereas the library parses every element and keeps the good ones as a partial result
            // beside the error.
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T in) {
                return ops.getList(in).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> r = self.parse(ops, item);
                        if (r.isError()) return DataResult.error(() -> r.error().get());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /** This codec as the value of one required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name) : self.parse(ops, value);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    /** A field that may be missing (empty Optional); a present but invalid value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                return input.containsKey(name) ? field.decode(ops, input).map(Optional::of) : DataResult.success(Optional.empty());
            }
            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isPresent() ? field.encode(value.get(), ops, out) : DataResult.success(out);
            }
        };
    }

    /** A field that decodes to the default when missing; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** Helper for map-shaped codecs: encodes the fields into a fresh map. */
    static <A, T> DataResult<T> encodeMap(MapCodec<A> codec, DynamicOps<T> ops, A value) {
        return codec.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
    }
}
