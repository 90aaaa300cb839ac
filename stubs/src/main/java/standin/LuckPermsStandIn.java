// Stand-in for the LuckPerms plugin: groups and users with their nodes, in memory, behind the LuckPerms API that
// net.luckperms:api declares. Proxies answer only the API methods that the plugin calls.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Server;

public final class LuckPermsStandIn {
    /** Nodes by key, of each group (by lower-case name) and each user. */
    private final Map<String, Map<String, Node>> groups = new ConcurrentHashMap<>(Map.of("default", new ConcurrentHashMap<>()));
    private final Map<UUID, Map<String, Node>> users = new ConcurrentHashMap<>();

    /** Registers with LuckPermsProvider, marks LuckPerms enabled and adds "lp creategroup NAME" to the console. */
    public void enable(Server server) throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        // Loading and saving here complete at once, because changes already land in the shared
        // maps. LuckPerms reads and writes its storage.
        register.invoke(null, proxy(LuckPerms.class, Map.of(
            "getGroupManager", a -> proxy(GroupManager.class, Map.of(
                "loadAllGroups", x -> done(null),
                "getLoadedGroups", x -> groups.entrySet().stream().map(g -> holder(Group.class, g.getKey(), g.getValue())).collect(Collectors.toSet()),
                "loadGroup", x -> { String name = ((String) x[0]).toLowerCase(Locale.ROOT); return done(Optional.ofNullable(groups.get(name)).map(nodes -> holder(Group.class, name, nodes))); },
                "saveGroup", x -> done(null))),
            "getUserManager", a -> proxy(UserManager.class, Map.of(
                "loadUser", x -> done(holder(User.class, x[0].toString(), users.computeIfAbsent((UUID) x[0], id -> new ConcurrentHashMap<>()))),
                "saveUser", x -> done(null))),
            "getNodeBuilderRegistry", a -> proxy(NodeBuilderRegistry.class, Map.of(
                "forPermission", x -> builder(PermissionNode.Builder.class, PermissionNode.class, null, null, true),
                "forInheritance", x -> builder(InheritanceNode.Builder.class, InheritanceNode.class, null, null, true))))));
        server.getPluginManager().enabled.add("LuckPerms");
        server.commands.put("lp", args -> { if (args[1].equals("creategroup")) groups.putIfAbsent(args[2].toLowerCase(Locale.ROOT), new ConcurrentHashMap<>()); });
    }

    private static <T> CompletableFuture<T> done(T value) { return CompletableFuture.completedFuture(value); }

    /** A group or user: getNodes() is a copy, and a node added under a key already present replaces it. */
    private static <T> T holder(Class<T> type, String name, Map<String, Node> nodes) {
        // Adding under a key already present replaces the node and reports SUCCESS, and removing a
        // missing key reports FAIL. LuckPerms answers FAIL_ALREADY_HAS and FAIL_LACKS for these
        // cases.
        NodeMap data = proxy(NodeMap.class, Map.of(
            "add", a -> { nodes.put(((Node) a[0]).getKey(), (Node) a[0]); return DataMutateResult.SUCCESS; },
            "remove", a -> nodes.remove(((Node) a[0]).getKey()) == null ? DataMutateResult.FAIL : DataMutateResult.SUCCESS));
        return proxy(type, Map.of("getName", a -> name, "getNodes", a -> List.copyOf(nodes.values()), "data", a -> data));
    }

    /** Each setter answers a new builder; an inheritance node's key is "group." and its group name. */
    private static Object builder(Class<?> type, Class<? extends Node> nodeType, String key, String group, boolean value) {
        return proxy(type, Map.of(
            "permission", a -> builder(type, nodeType, (String) a[0], group, value),
            "group", a -> builder(type, nodeType, "group." + a[0], (String) a[0], value),
            "value", a -> builder(type, nodeType, key, group, (Boolean) a[0]),
            "build", a -> proxy(nodeType, Map.of("getKey", x -> key, "getValue", x -> value, "getGroupName", x -> group))));
    }

    /** An instance of the interface that answers each method from the table by name; equal only to itself. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            // Nodes built here are equal only to themselves, but LuckPerms compares nodes by their
            // content. A method with no entry in the table throws NullPointerException.
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> answers.get(method.getName()).apply(args);
        }));
    }
}
