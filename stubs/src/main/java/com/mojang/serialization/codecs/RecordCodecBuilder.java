/*
 * Stand-in for Minecraft 1.21.1's RecordCodecBuilder, holding only what the mod calls.
 */
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec: how to read it from the record, and its map codec. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

    /** The record's fields in order; decoding reads each, then calls the constructor. */
    @SuppressWarnings("unchecked")
    private static <O> MapCodec<O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        // Decoding stops at the first field that fails and returns only that field's message,
        // while the library decodes every field and joins the messages of all that fail.
        return new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    if (r.isError()) return DataResult.error(() -> r.error().get());
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }
            // Fields are written into the caller's map in order and the first failure is returned
            // at once, leaving earlier fields in out; the library goes on through the rest and
            // joins all error messages.
            @Override public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> f : fields) {
                    DataResult<Map<String, T>> r = ((RecordCodecBuilder<O, Object>) f).encodeField(value, ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        };
    }
    private <T> DataResult<Map<String, T>> encodeField(O value, DynamicOps<T> ops, Map<String, T> out) {
        return codec.encode(getter.apply(value), ops, out);
    }

    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(a); }
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(a, b); }
        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(a, b, c);
        }
        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d) {
            return new P4<>(a, b, c, d);
        }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(a, b, c, d, e);
        }
        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
            return new P6<>(a, b, c, d, e, g);
        }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, A>(RecordCodecBuilder<O, A> a) {
        /**
         * The instance argument is ignored here; in the library it is the applicative through
         * which the fields are combined.
         */
        public MapCodec<O> apply(Instance<O> i, Function<A, O> f) { return build(List.of(a), v -> f.apply((A) v[0])); }
    }
    @SuppressWarnings("unchecked")
    public record P2<O, A, B>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
        public MapCodec<O> apply(Instance<O> i, BiFunction<A, B, O> f) { return build(List.of(a, b), v -> f.apply((A) v[0], (B) v[1])); }
    }
    @SuppressWarnings("unchecked")
    public record P3<O, A, B, C>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
        public MapCodec<O> apply(Instance<O> i, Function3<A, B, C, O> f) {
            return build(List.of(a, b, c), v -> f.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P4<O, A, B, C, D>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
        public MapCodec<O> apply(Instance<O> i, Function4<A, B, C, D, O> f) {
            return build(List.of(a, b, c, d), v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P5<O, A, B, C, D, E>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d,
            RecordCodecBuilder<O, E> e) {
        public MapCodec<O> apply(Instance<O> i, Function5<A, B, C, D, E, O> f) {
            return build(List.of(a, b, c, d, e), v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P6<O, A, B, C, D, E, G>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d,
            RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
        public MapCodec<O> apply(Instance<O> i, Function6<A, B, C, D, E, G, O> f) {
            return build(List.of(a, b, c, d, e, g), v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5]));
        }
    }
}
