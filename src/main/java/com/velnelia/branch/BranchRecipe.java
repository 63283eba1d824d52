/*
 * Builds a branch's generation inputs from the world seed and a root position, and supplies the
 * hash and value noise that the landscape code samples. generate mixes one seed, then draws the
 * shape, palette and anomalies from a RandomSource on it, then rolls the terrain. hash and noise
 * depend only on that seed, so a stored recipe reproduces identical terrain.
 */
package com.velnelia.branch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** The branch's generation inputs. */
public record BranchRecipe(
    long seed,
    BranchRecipe.Shape shape,
    BranchRecipe.Palette palette,
    boolean past,
    List<BranchRecipe.Anomaly> anomalies,
    Optional<BranchTerrain> terrain
) {
  /**
   * Enums are stored by name; terrain is optional, so data without that field still decodes.
   */
  public static final Codec<BranchRecipe> CODEC = RecordCodecBuilder.create(recipe -> recipe.group(
      com.mojang.serialization.Codec.LONG.fieldOf("seed").forGetter(BranchRecipe::seed),
      com.mojang.serialization.Codec.STRING.xmap(Shape::valueOf, Shape::name).fieldOf("shape").forGetter(BranchRecipe::shape),
      com.mojang.serialization.Codec.STRING.xmap(Palette::valueOf, Palette::name).fieldOf("palette").forGetter(BranchRecipe::palette),
      com.mojang.serialization.Codec.BOOL.fieldOf("past").forGetter(BranchRecipe::past),
      com.mojang.serialization.Codec.STRING.xmap(Anomaly::valueOf, Anomaly::name).listOf().fieldOf("anomalies")
          .forGetter(BranchRecipe::anomalies),
      BranchTerrain.CODEC.optionalFieldOf("terrain").forGetter(BranchRecipe::terrain)
  ).apply(recipe, BranchRecipe::new));

  public enum Shape implements StringRepresentable {
    FOREST, ISLANDS, CAVERNS, PLATES, STRATA, RIBBONS;
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
  }

  public enum Palette { VERDANT, VOLCANIC, AMBER, GLACIAL, PRISMATIC }

  public enum Anomaly {
    STILL_RAIN, STASIS, TACHYON, UPDRAFT, FAST_GROWTH, TIDAL_WINDS
  }

  public BranchRecipe { anomalies = List.copyOf(anomalies); }

  public static BranchRecipe generate(long worldSeed, BlockPos point) {
    // Mixing spreads neighboring positions into unrelated seeds.
    long seed = mix(worldSeed ^ point.asLong() ^ 0xd6e8feb86659fd93L);
    RandomSource random = RandomSource.create(seed);
    // The draw order is fixed; reordering it changes every recipe already generated for the same
    // seed and point.
    Shape shape = Shape.values()[random.nextInt(Shape.values().length)];
    Palette palette = Palette.values()[random.nextInt(Palette.values().length)];
    boolean past = point.getX() < 0;

    // Extra anomalies grow likelier the farther the root lies beyond 1000 blocks on the x axis.
    double paradox = 0.12 + 0.77 * Math.max(0L, Math.abs((long) point.getX()) - 1000)
        / (Math.max(0L, Math.abs((long) point.getX()) - 1000) + 3100.0);
    // Gives 1 to 3 anomalies. When |x| is at most 1000, paradox is 0.12; at |x| = 4100 it is 0.12
    // + 0.77 * 0.5 = 0.505, and it approaches 0.89.
    int count = 1 + (random.nextDouble() < paradox ? 1 : 0) + (random.nextDouble() < paradox * 0.68 ? 1 : 0);
    List<Anomaly> remaining = new ArrayList<>(List.of(Anomaly.values()));
    List<Anomaly> anomalies = new ArrayList<>();
    Anomaly preferred = past ? Anomaly.STASIS : Anomaly.TACHYON;
    // Half the time the anomaly favored for past or future comes first. Removing picks from
    // remaining prevents duplicates, and with at most 3 of 6 the list never runs dry.
    if (random.nextBoolean()) {
      remaining.remove(preferred);
      anomalies.add(preferred);
    }
    while (anomalies.size() < count)
      anomalies.add(remaining.remove(random.nextInt(remaining.size())));
    return new BranchRecipe(seed, shape, palette, past, anomalies,
        Optional.of(BranchTerrain.roll(seed, palette)));
  }

  public long hash(int x, int y, int z) {
    // Each coordinate is scaled by its own long constant before mixing, so swapping x and z gives
    // a different hash.
    return mix(seed ^ x * 0x9e3779b97f4a7c15L ^ y * -3335678366873096957L ^ z * 0x94d049bb133111ebL);
  }

  /**
   * Value noise: grid corners get hashed values in [-1, 1), which are smoothstep-blended. floorDiv
   * and floorMod keep the result continuous across negative coordinates; scale must be positive.
   */
  double noise(int x, int z, int scale, int salt) {
    int gridX = Math.floorDiv(x, scale), gridZ = Math.floorDiv(z, scale);
    double fracX = Math.floorMod(x, scale) / (double) scale;
    double fracZ = Math.floorMod(z, scale) / (double) scale;
    fracX = fracX * fracX * (3 - 2 * fracX);
    fracZ = fracZ * fracZ * (3 - 2 * fracZ);
    double a = sample(gridX, salt, gridZ);
    double b = sample(gridX + 1, salt, gridZ);
    double c = sample(gridX, salt, gridZ + 1);
    double d = sample(gridX + 1, salt, gridZ + 1);
    return Mth.lerp(fracZ, Mth.lerp(fracX, a, b), Mth.lerp(fracX, c, d));
  }

  private double sample(int x, int salt, int z) {
    // The top 53 bits become a double in [0, 1), which is mapped to [-1, 1).
    return (hash(x, salt, z) >>> 11) * 0x1.0p-53 * 2 - 1;
  }

  /**
   * Falls back to the shape key when there is no terrain or no landscape.
   */
  public String titleKey() {
    return terrain.flatMap(BranchTerrain::landscape).map(landscape -> landscape.titleKey(shape))
        .orElse("branch.velnelia.shape." + shape.getSerializedName());
  }

  /**
   * Xor-shift and multiply rounds spread every input bit across the result with no state.
   */
  private static long mix(long value) {
    value = (value ^ value >>> 30) * 0xbf58476d1ce4e5b9L;
    value = (value ^ value >>> 27) * 0x94d049bb133111ebL;
    return value ^ value >>> 31;
  }
}
