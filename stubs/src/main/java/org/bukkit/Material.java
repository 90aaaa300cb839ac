// Stand-in for the Paper server API: a handful of materials, stacking to 64, 16 and 1, and one that is no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64, true), STONE(64, true), DIAMOND(64, true), ENDER_PEARL(16, true), DIAMOND_SWORD(1, true), WATER(64, false);

    private final int maxStackSize;
    private final boolean item;

    Material(int maxStackSize, boolean item) { this.maxStackSize = maxStackSize; this.item = item; }

    /** Ignores case and an optional "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, whitespace is not turned into underscores here, so "ender pearl" gives
        // null.
        try { return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")); }
        catch (IllegalArgumentException unknown) { return null; }
    }
    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStackSize; }
}
