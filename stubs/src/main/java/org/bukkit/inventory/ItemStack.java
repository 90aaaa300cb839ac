// Stand-in for the Paper server API: an amount of one material.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;

import org.bukkit.Material;

/**
 * Holds only type and amount, without Paper's item meta.
 */
public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    @Override public ItemStack clone() { return new ItemStack(type, amount); }
    /** Differs whenever type or amount differ. */
    public byte[] serializeAsBytes() { return (type + "x" + amount).getBytes(StandardCharsets.UTF_8); }
}
