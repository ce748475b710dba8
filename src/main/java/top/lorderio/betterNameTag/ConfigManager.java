/*
 * Loads name tag groups from the Groups config section and picks the group a player belongs to.
 * Groups sit in a TreeMap keyed by SortPriority, so getGroupForPlayer walks them from the lowest
 * number up and returns the first whose permission the player holds. Permission checks use
 * LuckPerms cached data when the API was obtained in the constructor, and Bukkit permissions
 * otherwise. reload rebuilds the map and leaves at least one group in it in every path, which the
 * fallback in getGroupForPlayer relies on.
 */
package top.lorderio.betterNameTag;

import java.util.Map;
import java.util.TreeMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    
    private final JavaPlugin plugin;
    /**
     * Keyed by priority, so two groups with the same SortPriority cannot both be stored.
     */
    private final Map<Integer, GroupConfig> groups = new TreeMap<>();
    /**
     * Stays null when LuckPermsProvider.get threw, and then every check goes through Bukkit
     * permissions.
     */
    private LuckPerms luckPerms;
    
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        try {
            this.luckPerms = LuckPermsProvider.get();
        } catch (Exception e) {
            plugin.getLogger().warning("无法连接到 LuckPerms，将回退到 Bukkit 权限检查");
        }
        reload();
    }
    
    public void reload() {
        groups.clear();
        plugin.reloadConfig();
        
        ConfigurationSection groupsSection = plugin.getConfig().getConfigurationSection("Groups");
        // 如果没有 Groups 配置，使用默认配置
        if (groupsSection == null) {
            plugin.getLogger().warning("未找到 Groups 配置节，使用默认配置");
            loadDefaultGroups();
            return;
        }
        
        for (String key : groupsSection.getKeys(false)) {
            ConfigurationSection group = groupsSection.getConfigurationSection(key);
            if (group == null) continue;
            
            String permission = group.getString("Permission");
            String prefix = group.getString("Prefix", "");
            String suffix = group.getString("Suffix", "");
            // Groups without SortPriority all get 100, so only one of them survives the put below.
            int priority = group.getInt("SortPriority", 100);
            
            // 确保权限字段存在
            if (permission == null || permission.isEmpty()) {
                plugin.getLogger().warning("分组 " + key + " 缺少 Permission 字段，已跳过");
                continue;
            }
            
            GroupConfig config = new GroupConfig(
                key,
                permission,
                ChatColor.translateAlternateColorCodes('&', prefix),
                ChatColor.translateAlternateColorCodes('&', suffix),
                priority
            );
            
            // put replaces an earlier group with the same priority; with VIP and Staff both at
            // 100, only the one read last remains.
            groups.put(priority, config);
        }
        
        // 如果解析后 groups 为空，也使用默认配置
        if (groups.isEmpty()) {
            loadDefaultGroups();
        }
    }
    
    private void loadDefaultGroups() {
        GroupConfig defaultGroup = new GroupConfig(
            "Default",
            "bnt.default",
            ChatColor.translateAlternateColorCodes('&', "&7"),
            ChatColor.translateAlternateColorCodes('&', "&f"),
            9999
        );
        // Priority 9999 ranks the default group after any configured group with a lower number.
        groups.put(defaultGroup.priority, defaultGroup);
    }
    
    /**
     * When LuckPerms has the user loaded, its answer is final, including false, and asBoolean
     * turns an undefined result into false. Only a missing user or a thrown exception falls
     * through to Bukkit. There an op matches a group only if it also holds bnt.bypassop.
     */
    private boolean hasPermissionExact(Player player, String permission) {
        if (luckPerms != null) {
            try {
                User user = luckPerms.getUserManager().getUser(player.getUniqueId());
                if (user != null) {
                    // Uses the server's current default context, so context-limited permissions
                    // count only when that context applies.
                    CachedPermissionData permissionData = user.getCachedData().getPermissionData(QueryOptions.defaultContextualOptions());
                    return permissionData.checkPermission(permission).asBoolean();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("LuckPerms 查询失败，回退到 Bukkit 权限检查: " + e.getMessage());
            }
        }
        
        if (player.isOp()) {
            return player.hasPermission("bnt.bypassop") && player.hasPermission(permission);
        }
        return player.hasPermission(permission);
    }
    
    /**
     * With groups at priority 1 (bnt.admin) and 100 (bnt.member), a player holding both gets the
     * priority 1 group. If nothing matches, the group with permission bnt.default is used,
     * otherwise the lowest-priority group. The orElse argument is evaluated even when a default
     * group is found, so the map must never be empty.
     */
    public GroupConfig getGroupForPlayer(Player player) {
        for (Map.Entry<Integer, GroupConfig> entry : groups.entrySet()) {
            GroupConfig group = entry.getValue();
            if (hasPermissionExact(player, group.permission)) {
                return group;
            }
        }
        return groups.values().stream()
            .filter(g -> g.permission.equals("bnt.default"))
            .findFirst()
            .orElse(groups.values().iterator().next());
    }
    
    /**
     * Returns the live map, so callers see the contents change on every reload.
     */
    public Map<Integer, GroupConfig> getGroups() {
        return groups;
    }
    
    /**
     * Holds one group; prefix and suffix are already colour-translated when reload or
     * loadDefaultGroups builds it.
     */
    public static class GroupConfig {
        public final String name;
        public final String permission;
        public final String prefix;
        public final String suffix;
        public final int priority;
        
        public GroupConfig(String name, String permission, String prefix, String suffix, int priority) {
            this.name = name;
            this.permission = permission;
            this.prefix = prefix;
            this.suffix = suffix;
            this.priority = priority;
        }
    }
}
