/*
 * Fills a static int table when the class loads, putting codes 1 to 5 at five fixed slots and
 * leaving every other slot at 0; each store has its own try, so a NoSuchFieldError in one still
 * lets the rest run.
 */
package app.core;

import util.ArrayFactory;

public abstract class ConstantMap {
    // Switch lookup table; entries whose constant is missing are skipped.
    public static final int[] keyMap = new int[ArrayFactory.create(28).length];

    static {
        try {
            keyMap[1] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            keyMap[10] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            keyMap[14] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            keyMap[16] = 4;
        } catch (NoSuchFieldError ignored) {}

        try {
            keyMap[18] = 5;
        } catch (NoSuchFieldError ignored) {}
    }
}
