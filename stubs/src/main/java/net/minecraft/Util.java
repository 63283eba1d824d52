/*
 * Stand-in for Minecraft 1.21.1's Util, holding only what the mod calls.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.util.RandomSource;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** A shared pool of daemon threads for work off the main thread. */
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    /** Milliseconds from a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    /** A shuffled copy of the array (Fisher-Yates with the given random). */
    public static <T> List<T> shuffledCopy(T[] values, RandomSource random) {
        List<T> out = new ArrayList<>(Arrays.asList(values));
        for (int i = out.size() - 1; i > 0; i--) out.set(i, out.set(random.nextInt(i + 1), out.get(i)));
        return out;
    }
}
