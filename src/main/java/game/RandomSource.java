/*
 * Wraps one java.util.Random made from the seed and hands out its ints; both bounded methods end
 * in Random.nextInt(n), so n of zero or less throws IllegalArgumentException.
 */
package game;

import java.util.Random;

/**
 * Seeded random numbers. The same seed always gives the same sequence, so the map decoration,
 * rebuilt from the map's seed, comes out the same every time.
 */
public class RandomSource {

    private Random random;

    public RandomSource(long seed) {
        random = new Random(seed);
    }

    /** Any int, negative ones included. */
    public int nextInt() {
        return random.nextInt();
    }

    /** An int in [0, n). */
    public int nextInt(int n) {
        return random.nextInt(n);
    }

    /** Same as nextInt(n). */
    public int next(int n) {
        return nextInt(n);
    }
}
