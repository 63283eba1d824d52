/*
 * Works out a branch's terrain pattern and optional landforms from a seed, then answers height
 * questions for single columns. roll fixes the pattern and landform flags once. ground turns a
 * column (x, z) into a Profile of solid heights and an overhead band. accents adds spheres,
 * tendrils, spires and cave seams on top of that. Every query depends only on the two record
 * fields and the recipe's hash and noise, so the results repeat for the same recipe and the calls
 * may come in any order.
 */
package com.velnelia.branch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * The terrain pattern of one branch and the extra landforms laid over it.
 */
public record BranchLandscape(BranchLandscape.Pattern pattern, List<BranchLandscape.Landform> landforms) {
  /**
   * Enums are stored by constant name, and valueOf throws on an unknown name, so renaming a
   * constant makes saved landscapes fail to decode.
   */
  static final Codec<BranchLandscape> CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.STRING.xmap(Pattern::valueOf, Pattern::name).fieldOf("pattern").forGetter(BranchLandscape::pattern),
      Codec.STRING.xmap(Landform::valueOf, Landform::name).listOf().fieldOf("landforms").forGetter(BranchLandscape::landforms)
  ).apply(i, BranchLandscape::new));

  /**
   * LOWEST is the bottom for every solid column; OPEN_SKY as the roof means the column has no
   * ceiling.
   */
  static final int LOWEST = -40;
  static final int OPEN_SKY = 256;

  public enum Pattern {
    EPOCH, FLAT, ROLLING, AMPLIFIED, ARCHIPELAGO,
    SKYLANDS, CAVERNS, UNDERWORLD, END_ISLES, VOID
  }

  enum Landform { SPHERES, TENDRILS, RAVINES, SPIRES }
  enum OrbKind { SOLID, HOLLOW, SHATTERED, GARDEN }

  /**
   * The copy is unmodifiable and cannot be changed through the caller's list.
   */
  public BranchLandscape { landforms = List.copyOf(landforms); }

  static BranchLandscape roll(long seed) {
    RandomSource random = RandomSource.create(seed ^ 0x4b99a3bc54fc6805L);
    Pattern pattern = Pattern.values()[random.nextInt(Pattern.values().length)];
    List<Landform> landforms = new ArrayList<>();
    // The draws run in a fixed order and are skipped for some patterns, so reordering these lines
    // changes every landscape rolled from an existing seed. VOID always gets spheres and tendrils
    // and never ravines or spires; other patterns get each landform with a 1-in-3 chance, and
    // ravines with 1 in 4 on ground patterns only.
    if (pattern == Pattern.VOID || random.nextInt(3) == 0) landforms.add(Landform.SPHERES);
    if (pattern == Pattern.VOID || random.nextInt(3) == 0) landforms.add(Landform.TENDRILS);
    if (pattern != Pattern.EPOCH && pattern != Pattern.VOID && pattern != Pattern.SKYLANDS
        && pattern != Pattern.END_ISLES && random.nextInt(4) == 0) landforms.add(Landform.RAVINES);
    if (pattern != Pattern.VOID && random.nextInt(3) == 0) landforms.add(Landform.SPIRES);
    return new BranchLandscape(pattern, landforms);
  }

  /**
   * EPOCH uses the recipe shape's key; any other pattern uses its lower-cased name, e.g. END_ISLES
   * gives "branch.velnelia.pattern.end_isles".
   */
  public String titleKey(BranchRecipe.Shape shape) {
    return pattern == Pattern.EPOCH
        ? "branch.velnelia.shape." + shape.getSerializedName()
        : "branch.velnelia.pattern." + pattern.name().toLowerCase(java.util.Locale.ROOT);
  }

  /**
   * UNDERWORLD pins water at 31, the same base its floor formula starts from.
   */
  int seaLevel(BranchTerrain.Water water) { return pattern == Pattern.UNDERWORLD ? 31 : water.level; }
  boolean dryVoid() { return pattern == Pattern.VOID || pattern == Pattern.END_ISLES || pattern == Pattern.SKYLANDS; }

  /**
   * top and bottom bound the solid ground; roof and roofEnd bound an overhead band, which both
   * being OPEN_SKY leaves out.
   */
  record Profile(int top, int bottom, int roof, int roofEnd) {
    static Profile ground(int top) { return new Profile(top, LOWEST, OPEN_SKY, OPEN_SKY); }
    /**
     * top sits one below bottom, so no y is solid; ground detects this through top < LOWEST.
     */
    static Profile empty() { return new Profile(LOWEST - 1, LOWEST, OPEN_SKY, OPEN_SKY); }
  }

  /**
   * The three noises each lie in [-1, 1) at coarse, medium and fine scales. For ROLLING with all
   * noise 0 the top is 66; with terrace 1 and the rest 0 it is 91.
   */
  Profile ground(BranchRecipe recipe, int x, int z, BranchRecipe.Palette palette, int sea, int pocketDepth) {
    double terrace = recipe.noise(x, z, 126, 0x25);
    double swell = recipe.noise(x, z, 52, 0x11);
    double pocket = recipe.noise(x, z, 19, 0x17);
    double relief = switch (palette) {
      case VERDANT -> 13; case VOLCANIC -> 25; case AMBER -> 19;
      case GLACIAL -> 10; case PRISMATIC -> 15;
    };
    Profile base = switch (pattern) {
      case EPOCH -> Profile.empty();
      case FLAT -> Profile.ground(72);
      case ROLLING -> Profile.ground(66 + (int) (terrace * 25 + swell * (relief + pocketDepth * 3) + pocket * 6));
      case AMPLIFIED -> {
        // tanh caps the cliff lift at 134, so the top stays below 63 + 27 + 134 + 14 = 238, under
        // OPEN_SKY.
        double cliff = Math.max(0, terrace + swell * 0.64);
        double cliffFactor = 0.69 + 0.07 * pocketDepth;
        yield Profile.ground(63 + (int) (terrace * 27 + 134 * Math.tanh(cliff * cliff * cliffFactor) + pocket * 14));
      }
      // The height is measured from sea, so the land crosses the waterline wherever the noise
      // crosses zero.
      case ARCHIPELAGO -> Profile.ground(sea - 13 + (int) (terrace * 32 + swell * 22 + pocket * 7));
      case SKYLANDS -> islands(recipe, x, z, swell, pocket, 83, 27, false);
      case CAVERNS -> {
        int ceiling = 119 + (int) (terrace * 18 + swell * 13);
        yield new Profile(58 + (int) (terrace * 19 + swell * 13 + pocket * 4), LOWEST, ceiling, ceiling + 22);
      }
      case UNDERWORLD -> {
        int ceiling = 101 + (int) (terrace * 12 + swell * 11);
        yield new Profile(31 + (int) (terrace * 19 + swell * 9 + pocket * 7), LOWEST, ceiling, ceiling + 16);
      }
      case END_ISLES -> {
        // A noisy central island reaches radius 81 and is thickest at its middle: with center 0
        // the floor lies 45 below the top.
        double center = Math.hypot(x, z) + swell * 17 + pocket * 9;
        if (center < 81) {
          int top = 69 + (int) (swell * 11 + pocket * 6);
          int floor = top - 5 - (int) ((1 - center / 81) * 40);
          yield new Profile(top, floor, OPEN_SKY, OPEN_SKY);
        }
        yield islands(recipe, x, z, swell, pocket, 67, 17, true);
      }
      case VOID -> {
        Orb shard = orb(recipe, x, z, true);
        yield shard == null ? Profile.empty() : new Profile(shard.high, shard.low, OPEN_SKY, OPEN_SKY);
      }
    };
    // Ravines are skipped on empty columns and, on FLAT, inside an 18-block diamond around the
    // origin.
    if (!landforms.contains(Landform.RAVINES) || base.top < LOWEST
        || (pattern == Pattern.FLAT && Math.abs(x) + Math.abs(z) < 18)) return base;
    // crack is near zero along the noise's zero line. At crack 0 the cut is 43 deep; at 0.08 it is
    // (int)(43 * 0.5^1.35) = 16. The third noise masks out whole stretches.
    double crack = Math.abs(recipe.noise(x, z, 117, 0x2b) + 0.19 * recipe.noise(x, z, 35, 0x27));
    if (crack > 0.16 || recipe.noise(x, z, 171, 0x2f) < -0.46) return base;
    int depth = (int) (43 * Math.pow(1 - crack / 0.16, 1.35));
    // At least four blocks stay above bottom, so a ravine never empties a column.
    return new Profile(Math.max(base.bottom + 4, base.top - depth), base.bottom, base.roof, base.roofEnd);
  }

  /**
   * Uses one island per 108-block cell, its center moved -8..7 blocks. The radius is 29..44 and z
   * is stretched by 1.13, giving ellipses. sparse drops about a quarter of the cells.
   */
  private static Profile islands(BranchRecipe recipe, int x, int z, double swell, double pocket,
      int base, int depth, boolean sparse) {
    int cell = 108;
    int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
    long h = recipe.hash(cx, 0x19, cz);
    if (sparse && (h & 3) == 0) return Profile.empty();
    int centerX = cx * cell + 54 + (int) ((h >>> 9) & 15) - 8;
    int centerZ = cz * cell + 54 + (int) ((h >>> 20) & 15) - 8;
    double radius = 29 + ((h >>> 32) & 15);
    double distance = Math.hypot(x - centerX, (z - centerZ) * 1.13) / radius + pocket * 0.18;
    if (distance >= 1) return Profile.empty();
    int top = base + (int) ((h >>> 45) & 31) + (int) (swell * depth * 0.52 + pocket * 8);
    // Thickness falls off from depth + 3 at the center toward 3 at the rim.
    int floor = top - 3 - (int) (depth * Math.pow(1 - distance, 0.78));
    return new Profile(top, floor, OPEN_SKY, OPEN_SKY);
  }

  /** Bands are inclusive. A column is solid where low <= y <= high. */
  record Band(int low, int high) {
    boolean contains(int y) { return y >= low && y <= high; }
  }

  record Orb(int low, int high, int center, int innerHalf, OrbKind kind, int pond) {
    /**
     * A HOLLOW orb keeps only the shell outside innerHalf of its center height.
     */
    boolean contains(int y) { return y >= low && y <= high && (kind != OrbKind.HOLLOW || Math.abs(y - center) >= innerHalf); }
  }

  /**
   * A null orb or band, or a spire of 0, means that accent is absent.
   */
  record Accents(Orb orb, Band east, Band west, int spire, Band cave) {}

  Accents accents(BranchRecipe recipe, int x, int z, int floor) {
    Orb orb = landforms.contains(Landform.SPHERES) ? orb(recipe, x, z, pattern == Pattern.VOID) : null;
    Band east = null, west = null;
    if (landforms.contains(Landform.TENDRILS)) {
      east = tendril(recipe, x, z, 0);
      // Swapping the inputs as (z, -x) turns the lane field a quarter turn, so the two tendril
      // sets cross.
      west = tendril(recipe, z, -x, 1);
    }
    // Spires need a real ground column.
    int spire = landforms.contains(Landform.SPIRES) && floor >= LOWEST ? spire(recipe, x, z) : 0;
    Band cave = null;
    if (floor > -25 && (pattern == Pattern.FLAT || pattern == Pattern.ROLLING || pattern == Pattern.AMPLIFIED
        || pattern == Pattern.CAVERNS || pattern == Pattern.UNDERWORLD)) {
      double seam = Math.abs(recipe.noise(x, z, 52, 0x43) + 0.25 * recipe.noise(x, z, 22, 0x47));
      if (seam < 0.22) {
        // The seam's center is kept at least nine blocks below floor. With a radius of at most 6,
        // the band tops out at floor - 3.
        int y = Math.min(floor - 9, 11 + (int) (recipe.noise(x, z, 39, 0x49) * 19));
        int radius = 1 + (int) (5 * (1 - seam / 0.22));
        cave = new Band(y - radius, y + radius);
      }
    }
    return new Accents(orb, east, west, spire, cave);
  }

  /**
   * Places one candidate orb per 104-block cell, with a radius of 15..30. voidOnly keeps every
   * cell and sets a lower core, and the vertical half-height comes from the sphere equation.
   */
  private static Orb orb(BranchRecipe recipe, int x, int z, boolean voidOnly) {
    int cell = 104;
    int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
    long h = recipe.hash(cx, 0x55, cz);
    if (!voidOnly && (h & 3) == 0) return null;
    int centerX = cx * cell + 51 + (int) ((h >>> 5) & 15) - 7;
    int centerZ = cz * cell + 51 + (int) ((h >>> 18) & 15) - 7;
    int radius = 15 + (int) ((h >>> 28) & 15);
    double dx = x - centerX, dz = z - centerZ, horizontal = dx * dx + dz * dz;
    if (horizontal > radius * radius) return null;
    int core = (voidOnly ? 88 : 131) + (int) ((h >>> 36) & 39);
    int vertical = (int) Math.sqrt(radius * radius - horizontal);
    OrbKind kind = OrbKind.values()[(int) ((h >>> 49) & 3)];
    // VOID never makes hollow orbs.
    if (voidOnly && kind == OrbKind.HOLLOW) kind = OrbKind.GARDEN;
    if (kind == OrbKind.SHATTERED && !voidOnly && recipe.noise(x, z, 8, 0x53) < -0.33) return null;
    // The inner sphere has a radius of radius - 3, leaving a three-block shell.
    int hollow = (radius - 3) * (radius - 3) > horizontal
        ? (int) Math.sqrt((radius - 3) * (radius - 3) - horizontal) : 0;
    int high = core + vertical;
    int pool = LOWEST;
    // GARDEN flattens the top at core + radius / 2. Within about 0.37 of the radius, the solid top
    // drops by 2 and pond records the old top; otherwise pond stays LOWEST.
    if (kind == OrbKind.GARDEN) {
      high = Math.min(high, core + radius / 2);
      if (horizontal < radius * radius * 0.14) { pool = high; high -= 2; }
    }
    return new Orb(core - vertical, high, core, hollow, kind, pool);
  }

  /**
   * Lanes repeat every 47 blocks along z and are bent by a sine and by noise; the radius is
   * 2.3..5.3. The circular cross-section centers near 124, or near 148 for axis 1.
   */
  private static Band tendril(BranchRecipe recipe, int x, int z, int axis) {
    double sway = recipe.noise(x, z, 81, 0x5b + axis) * 9;
    double lane = z + 16 * Math.sin(x * 0.021 + axis * 1.6) + sway;
    long loop = Math.round(lane / 47.0);
    double offset = lane - loop * 47.0;
    double radius = 2.3 + (recipe.noise(x, z, 37, 0x61 + axis) + 1) * 1.5;
    if (Math.abs(offset) >= radius) return null;
    int center = 124 + axis * 24 + (int) (13 * Math.sin(x * 0.018 + loop * 2.4) + sway);
    int vertical = (int) Math.sqrt(radius * radius - offset * offset);
    return new Band(center - vertical, center + vertical);
  }

  /**
   * One spire per 43-block cell; its footprint is sheared by dz * 0.23. The returned height tapers
   * to 0 at the rim.
   */
  private static int spire(BranchRecipe recipe, int x, int z) {
    int cell = 43;
    int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
    long h = recipe.hash(cx, 0x63, cz);
    int spireX = cx * cell + 16 + (int) ((h >>> 8) & 7);
    int spireZ = cz * cell + 16 + (int) ((h >>> 14) & 7);
    double dx = x - spireX, dz = z - spireZ;
    double range = 4 + ((h >>> 22) & 7);
    double distance = Math.hypot(dx + dz * 0.23, dz) / range + 0.18 * recipe.noise(x, z, 7, 0x65);
    return distance >= 1 ? 0 : (int) ((12 + ((h >>> 30) & 27)) * Math.pow(1 - Math.max(0, distance), 1.25));
  }
}
