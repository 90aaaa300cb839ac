/*
 * Numbers one slot range from 0 to 67 across a player's inventory and ender chest, so callers can
 * hash it, list it and change single slots. get and set translate slot numbers, which gives
 * revision, snapshot and apply the same numbering. Callers compare a stored revision with revision
 * before calling apply to detect changes made since the snapshot.
 */
package de.mimetix.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Reads, hashes and edits slots 0-67: 0-40 are the player inventory, 41-67 the ender chest. */
final class InventoryBridge {
    private InventoryBridge() {}

    static String revision(Player player) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each slot byte goes in before its item, so moving a stack to another slot changes
            // the hash. Empty slots add only their slot byte. serializeAsBytes covers the whole
            // stack, so a rename or enchantment also changes the revision even though snapshot
            // would show no difference.
            for (int slot=0; slot<=67; slot++) { digest.update((byte)slot); ItemStack item=get(player, slot); if(item != null && !item.getType().isAir()) digest.update(item.serializeAsBytes()); }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    static JsonObject snapshot(Player player) {
        JsonObject body=new JsonObject(); body.addProperty("playerUuid", player.getUniqueId().toString()); body.addProperty("playerName", player.getName()); body.addProperty("revision", revision(player));
        JsonArray slots=new JsonArray();
        // Empty and air slots are skipped, so the array is sparse: an inventory holding one stack
        // in slot 45 yields a single entry with slot 45.
        for(int slot=0;slot<=67;slot++){ ItemStack item=get(player,slot); if(item==null || item.getType().isAir()) continue; JsonObject o=new JsonObject(); o.addProperty("slot",slot); o.addProperty("material",item.getType().name()); o.addProperty("amount",item.getAmount()); slots.add(o); }
        body.add("slots", slots); return body;
    }

    static void apply(Player player, JsonObject action) {
        // The slot is checked before the read, so get never receives a number outside 0 to 67.
        int slot = action.get("slot").getAsInt(); validateSlot(slot);
        String type = action.get("type").getAsString(); ItemStack original = get(player, slot);
        switch(type){
            case "clear" -> set(player, slot, null);
            case "amount" -> {
                if(original == null || original.getType().isAir()) throw new IllegalArgumentException("Dieser Slot ist leer.");
                int amount=action.get("amount").getAsInt(); if(amount < 1 || amount > original.getMaxStackSize()) throw new IllegalArgumentException("Ungültige Anzahl für dieses Item.");
                // Cloning keeps the stack's metadata and changes only the count, and the check
                // above uses that item's own stack limit.
                ItemStack clone=original.clone(); clone.setAmount(amount); set(player, slot, clone);
            }
            // Either slot may be empty: a null read from one side is written to the other side,
            // which clears it.
            case "swap" -> { int target=action.get("otherSlot").getAsInt(); validateSlot(target); if(target == slot) throw new IllegalArgumentException("Wähle einen anderen Zielslot."); ItemStack other=get(player,target); set(player,slot,other); set(player,target,original); }
            case "add" -> {
                if(original != null && !original.getType().isAir()) throw new IllegalArgumentException("Dieser Slot ist bereits belegt.");
                Material material = Material.matchMaterial(action.get("material").getAsString());
                if(material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Unbekanntes Item-Material.");
                int amount=action.get("amount").getAsInt(); if(amount<1 || amount>material.getMaxStackSize()) throw new IllegalArgumentException("Ungültige Anzahl für dieses Item.");
                set(player,slot,new ItemStack(material,amount));
            }
            default -> throw new IllegalArgumentException("Unbekannte Inventar-Aktion.");
        }
        // Reached only after a successful action, because every rejection throws first and leaves
        // the slots untouched.
        player.updateInventory();
    }

    private static void validateSlot(int slot){ if(slot<0 || slot>67) throw new IllegalArgumentException("Ungültiger Inventar-Slot."); }
    /**
     * Slots below 41 index the player inventory directly, and higher slots shift down by 41: slot
     * 45 is ender chest index 4, and slot 67 is index 26.
     */
    private static ItemStack get(Player player,int slot){ return slot<41 ? player.getInventory().getItem(slot) : player.getEnderChest().getItem(slot-41); }
    private static void set(Player player,int slot,ItemStack item){ if(slot<41) player.getInventory().setItem(slot,item); else player.getEnderChest().setItem(slot-41,item); }
}
