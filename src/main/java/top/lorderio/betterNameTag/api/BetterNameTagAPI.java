/*
 * Exposes the plugin's name-tag functions to other plugins as a thin layer over NameTagManager and
 * ConfigManager, both taken from the plugin when the API object is built. Each per-player method
 * returns early on a null player: it does nothing, or returns null or false. Otherwise it
 * delegates directly. Group queries copy each ConfigManager.GroupConfig into an immutable
 * GroupInfo, so callers never hold the config objects. reload() reloads configuration first and
 * then re-renders every player, so refreshed tags use the new groups.
 */
package top.lorderio.betterNameTag.api;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.entity.Player;

import top.lorderio.betterNameTag.BetterNameTag;
import top.lorderio.betterNameTag.ConfigManager;
import top.lorderio.betterNameTag.NameTagManager;

/**
 * BetterNameTag API
 * 供其他插件调用的API服务类
 * 
 * 使用方法：
 * import top.lorderio.betterNameTag.api.NameTagProvider;
 * 
 * if (NameTagProvider.isAvailable()) {
 *     BetterNameTagAPI api = NameTagProvider.getAPI();
 *     api.setCoverPrefix(player, "[临时]");
 * }
 */
public class BetterNameTagAPI {

    private final BetterNameTag plugin;
    private final NameTagManager nameTagManager;
    private final ConfigManager configManager;

    /**
     * 构造函数（由插件内部调用）
     */
    public BetterNameTagAPI(BetterNameTag plugin) {
        this.plugin = plugin;
        // Both managers are read once here, so the plugin must already have created them. A
        // manager the plugin replaces later is not seen by this object.
        this.nameTagManager = plugin.getNameTagManager();
        this.configManager = plugin.getConfigManager();
    }

    /**
     * 设置玩家的覆盖前缀
     * 
     * @param player 目标玩家
     * @param prefix 覆盖前缀
     */
    public void setCoverPrefix(Player player, String prefix) {
        // A null player or prefix is silently ignored. The text is passed on unchanged, unlike
        // /bnt coverprefix, which translates & colour codes first.
        if (player == null || prefix == null) return;
        nameTagManager.setCoverPrefix(player, prefix);
    }

    /**
     * 设置玩家的覆盖后缀
     * 
     * @param player 目标玩家
     * @param suffix 覆盖后缀
     */
    public void setCoverSuffix(Player player, String suffix) {
        if (player == null || suffix == null) return;
        nameTagManager.setCoverSuffix(player, suffix);
    }

    /**
     * 移除玩家的覆盖层
     * 
     * @param player 目标玩家
     */
    public void removeCover(Player player) {
        if (player == null) return;
        nameTagManager.removeCover(player);
    }

    /**
     * 获取玩家的覆盖前缀
     * 
     * @param player 目标玩家
     * @return 覆盖前缀，如果没有则返回 null
     */
    public String getCoverPrefix(Player player) {
        // Null is returned both for a null player and for a player without a cover prefix, so
        // callers cannot tell these cases apart.
        if (player == null) return null;
        return nameTagManager.getCoverPrefix(player);
    }

    /**
     * 获取玩家的覆盖后缀
     * 
     * @param player 目标玩家
     * @return 覆盖后缀，如果没有则返回 null
     */
    public String getCoverSuffix(Player player) {
        if (player == null) return null;
        return nameTagManager.getCoverSuffix(player);
    }

    /**
     * 检查玩家是否有覆盖层
     * 
     * @param player 目标玩家
     * @return 如果有覆盖层返回 true
     */
    public boolean hasCover(Player player) {
        // A null player counts as having no cover.
        if (player == null) return false;
        return nameTagManager.hasCover(player);
    }

    /**
     * 手动更新单个玩家的名称显示
     * 
     * @param player 目标玩家
     */
    public void updatePlayer(Player player) {
        if (player == null) return;
        nameTagManager.updatePlayer(player);
    }

    /**
     * 手动更新所有在线玩家
     */
    public void updateAllPlayers() {
        // This only re-renders players and does not re-read configuration; use reload() for that.
        nameTagManager.reloadAllPlayers();
    }

    /**
     * 同步计分板队伍到对应玩家
     * 
     * @param player 目标玩家
     */
    public void syncTeamsToPlayer(Player player) {
        if (player == null) return;
        nameTagManager.syncTeamsToPlayer(player);
    }

    /**
     * 获取玩家的基础组信息
     * 
     * @param player 目标玩家
     * @return 组信息（组名、前缀、后缀、优先级）
     */
    public GroupInfo getBaseGroup(Player player) {
        if (player == null) return null;
        
        // The returned group is used without a null check, so getGroupForPlayer must supply a
        // group for every non-null player.
        ConfigManager.GroupConfig config = configManager.getGroupForPlayer(player);
        // A new snapshot is built on every call, so later config reloads do not change a GroupInfo
        // already handed out.
        return new GroupInfo(config.name, config.prefix, config.suffix, config.priority);
    }

    /**
     * 获取所有配置的组信息
     * 
     * @return 组信息集合
     */
    public Collection<GroupInfo> getAllGroups() {
        // A fresh list is built per call, so callers may modify it freely. Its order follows the
        // iteration order of getGroups().values().
        Collection<GroupInfo> result = new ArrayList<>();
        for (ConfigManager.GroupConfig config : configManager.getGroups().values()) {
            result.add(new GroupInfo(config.name, config.prefix, config.suffix, config.priority));
        }
        return result;
    }

    /**
     * 重新加载配置
     */
    public void reload() {
        // Config must reload before players are refreshed; reversed, tags would be rebuilt from
        // the old groups.
        configManager.reload();
        nameTagManager.reloadAllPlayers();
    }

    /**
     * 组信息类
     */
    public static class GroupInfo {
        /**
         * All four fields are final, so a GroupInfo cannot change after construction.
         */
        public final String name;
        public final String prefix;
        public final String suffix;
        public final int priority;

        public GroupInfo(String name, String prefix, String suffix, int priority) {
            this.name = name;
            this.prefix = prefix;
            this.suffix = suffix;
            this.priority = priority;
        }

        @Override
        public String toString() {
            // Produces, for example, GroupInfo{name='vip', prefix='[VIP]', suffix='',
            // priority=10}.
            return "GroupInfo{name='" + name + "', prefix='" + prefix + "', suffix='" + suffix + "', priority=" + priority + "}";
        }
    }
}
