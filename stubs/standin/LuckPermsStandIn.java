// LuckPerms 插件替身（stubs/）：不是真正的 LuckPerms。它只实现插件调用的 LuckPerms API 成员，
// 在内存中保存为每个在线玩家设的权限，并像 LuckPerms 一样注册到 LuckPermsProvider。
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.luckperms.api.util.Tristate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class LuckPermsStandIn {

    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public LuckPermsStandIn() throws ReflectiveOperationException {
        QueryOptions options = proxy(QueryOptions.class, Map.of());
        QueryOptionsRegistry registry = proxy(QueryOptionsRegistry.class, Map.of("defaultContextualOptions", args -> options));
        UserManager users = proxy(UserManager.class, Map.of("getUser", args -> user((UUID) args[0])));
        EventBus events = proxy(EventBus.class, Map.of("subscribe", args -> {
            subscribers.add(new AbstractMap.SimpleEntry<>((Class<?>) args[args.length - 2], (Consumer<Object>) args[args.length - 1]));
            // Returns null where real LuckPerms returns an EventSubscription used for
            // unsubscribing.
            return null;
        }));
        LuckPerms luckPerms = proxy(LuckPerms.class, Map.of("getUserManager", args -> users,
            "getEventBus", args -> events, "getQueryOptionsRegistry", args -> registry));
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, luckPerms);
    }

    public void unregister() {
        try {
            Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 设置权限，并像 LuckPerms 一样向订阅者发出 UserDataRecalculateEvent */
    public void set(Player player, String permission, boolean value) {
        permissions.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>()).put(permission, value);
        User user = user(player.getUniqueId());
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, Map.of("getUser", args -> user));
        subscribers.stream().filter(subscriber -> subscriber.getKey().isInstance(event))
            .forEach(subscriber -> subscriber.getValue().accept(event));
    }

    /** 在线玩家的用户数据，不在线时为 null */
    private User user(UUID uniqueId) {
        Player player = Bukkit.getOnlinePlayers().stream()
            .filter(online -> online.getUniqueId().equals(uniqueId)).findFirst().orElse(null);
        if (player == null) {
            return null;
        }
        Map<String, Boolean> set = permissions.computeIfAbsent(uniqueId, id -> new HashMap<>());
        CachedPermissionData data = proxy(CachedPermissionData.class,
            Map.of("checkPermission", args -> Tristate.of(set.get((String) args[0]))));
        CachedDataManager cachedData = proxy(CachedDataManager.class, Map.of("getPermissionData", args -> data));
        return proxy(User.class, Map.of("getUniqueId", args -> uniqueId,
            "getFriendlyName", args -> player.getName(), "getCachedData", args -> cachedData));
    }

    /** 只回答列出的方法，其余方法抛出 UnsupportedOperationException */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            // equals, hashCode and toString also arrive here and throw, unlike on real LuckPerms
            // objects.
            if (answer == null) {
                throw new UnsupportedOperationException("LuckPerms 替身未实现: " + method);
            }
            return answer.apply(args);
        });
    }
}
