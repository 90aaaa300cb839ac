/*
 * Runs permission commands against LuckPerms and returns JSON results. execute checks that the
 * plugin is enabled, fetches the API and routes the action name to one of four handlers. Each
 * handler blocks on LuckPerms futures with join, which is why dispatch in MimeTixGame runs this on
 * an async task rather than the main thread.
 */
package de.mimetix.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;

final class LuckPermsBridge {
    private LuckPermsBridge() {}
    static boolean available() { return Bukkit.getPluginManager().isPluginEnabled("LuckPerms"); }

    static JsonObject execute(String action, JsonObject payload) {
        // Checking first gives a readable error when LuckPerms is missing or disabled, instead of
        // a failure from LuckPermsProvider.get.
        if (!available()) throw new IllegalStateException("LuckPerms ist auf diesem Server nicht installiert.");
        LuckPerms lp = LuckPermsProvider.get();
        return switch (action) {
            case "luckperms.groups" -> groups(lp);
            // A malformed playerUuid makes UUID.fromString throw, and dispatch reports that
            // exception as a failed command.
            case "luckperms.user" -> user(lp, UUID.fromString(payload.get("playerUuid").getAsString()));
            case "luckperms.setUserGroup" -> setUserGroup(lp, payload);
            case "luckperms.setNode" -> setNode(lp, payload);
            default -> throw new IllegalArgumentException("Unbekannte LuckPerms-Aktion.");
        };
    }
    /**
     * loadAllGroups is joined first so that stored groups not yet loaded are included. Only
     * PermissionNode keys are listed per group, so parent groups and other node types do not
     * appear.
     */
    private static JsonObject groups(LuckPerms lp){ lp.getGroupManager().loadAllGroups().join(); JsonArray items=new JsonArray(); for(Group g:lp.getGroupManager().getLoadedGroups()){JsonObject o=new JsonObject();o.addProperty("name",g.getName());JsonArray n=new JsonArray();for(Node node:g.getNodes())if(node instanceof PermissionNode)n.add(node.getKey());o.add("nodes",n);items.add(o);} JsonObject r=new JsonObject();r.add("groups",items);return r; }
    /**
     * The user's own nodes are split into parent group names and permission keys. Values and
     * contexts are not reported, so a node set to false still appears by its key.
     */
    private static JsonObject user(LuckPerms lp, UUID id){ User u=lp.getUserManager().loadUser(id).join(); JsonArray groups=new JsonArray(); JsonArray nodes=new JsonArray(); for(Node n:u.getNodes()){ if(n instanceof InheritanceNode g) groups.add(g.getGroupName()); if(n instanceof PermissionNode) nodes.add(n.getKey()); } JsonObject r=new JsonObject(); r.add("groups",groups); r.add("nodes",nodes); return r; }
    /**
     * The group must exist before the user is loaded. Enabling adds one inheritance node.
     * Disabling removes every inheritance node whose name matches ignoring case, so both admin and
     * Admin go. The save is joined before the message returns.
     */
    private static JsonObject setUserGroup(LuckPerms lp, JsonObject p){ UUID id=UUID.fromString(p.get("playerUuid").getAsString()); String group=p.get("group").getAsString(); if(lp.getGroupManager().loadGroup(group).join().isEmpty()) throw new IllegalArgumentException("Gruppe existiert nicht."); User u=lp.getUserManager().loadUser(id).join(); boolean enabled=p.get("enabled").getAsBoolean(); if(enabled)u.data().add(InheritanceNode.builder(group).build()); else for(Node n:u.getNodes())if(n instanceof InheritanceNode g&&g.getGroupName().equalsIgnoreCase(group))u.data().remove(n); lp.getUserManager().saveUser(u).join(); return MimeTixGame.message(enabled?"Gruppe zugewiesen.":"Gruppe entfernt."); }
    /**
     * Both branches first remove every permission node with the same key, ignoring case, and add a
     * fresh true node only when enabled. Disabling therefore leaves no node at all rather than a
     * false one, and enabling twice still leaves exactly one. Any target other than user or group
     * throws before anything is changed.
     */
    private static JsonObject setNode(LuckPerms lp, JsonObject p){ String target=p.get("target").getAsString(); String id=p.get("targetId").getAsString(); String key=p.get("node").getAsString(); boolean enabled=p.get("enabled").getAsBoolean(); if(target.equals("user")){ User u=lp.getUserManager().loadUser(UUID.fromString(id)).join(); for(Node n:u.getNodes())if(n instanceof PermissionNode&&n.getKey().equalsIgnoreCase(key))u.data().remove(n); if(enabled)u.data().add(PermissionNode.builder(key).value(true).build()); lp.getUserManager().saveUser(u).join(); }else if(target.equals("group")){ Group g=lp.getGroupManager().loadGroup(id).join().orElseThrow(()->new IllegalArgumentException("Gruppe existiert nicht.")); for(Node n:g.getNodes())if(n instanceof PermissionNode&&n.getKey().equalsIgnoreCase(key))g.data().remove(n); if(enabled)g.data().add(PermissionNode.builder(key).value(true).build()); lp.getGroupManager().saveGroup(g).join(); }else throw new IllegalArgumentException("Unbekanntes Permission-Ziel."); return MimeTixGame.message(enabled?"Permission erteilt.":"Permission entfernt."); }
}
