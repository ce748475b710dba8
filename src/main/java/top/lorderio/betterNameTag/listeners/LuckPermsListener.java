/*
 * Keeps name tags current when LuckPerms recalculates a user's data, for example after a group
 * change. Building this object subscribes to UserDataRecalculateEvent on the LuckPerms event bus.
 * Each event looks up the online player by name and schedules a tag update for the next tick. If
 * LuckPerms cannot be reached, a warning is logged and no updates happen.
 */
package top.lorderio.betterNameTag.listeners;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

import top.lorderio.betterNameTag.BetterNameTag;

/**
 * LuckPerms 事件监听器
 * 监听权限数据变化事件，自动更新名称显示
 */
public class LuckPermsListener implements Listener {

    private final BetterNameTag plugin;

    public LuckPermsListener(BetterNameTag plugin) {
        this.plugin = plugin;
        // Subscription happens in the constructor, so each instance created adds another
        // subscription.
        registerLuckPermsEvent();
    }

    /**
     * 注册 LuckPerms 事件监听
     */
    private void registerLuckPermsEvent() {
        try {
            // LuckPermsProvider.get throws when LuckPerms is not loaded; the catch below turns
            // that into warnings.
            LuckPerms luckPerms = LuckPermsProvider.get();
            EventBus eventBus = luckPerms.getEventBus();
            
            // 监听用户数据重新计算事件（当玩家组/权限发生变化时）
            eventBus.subscribe(plugin, UserDataRecalculateEvent.class, this::onUserDataRecalculate);
            plugin.getLogger().info("已注册 LuckPerms 事件监听！");
        } catch (Exception e) {
            // Failure is logged rather than rethrown, so the plugin keeps running without
            // automatic updates.
            plugin.getLogger().warning("无法注册 LuckPerms 事件，权限变更后名称可能不会自动更新。");
            plugin.getLogger().warning("错误信息: " + e.getMessage());
        }
    }

    /**
     * 处理用户数据重新计算事件
     * 当玩家的权限组或权限发生变化时触发
     */
    private void onUserDataRecalculate(UserDataRecalculateEvent event) {
        // The player is found by the user's friendly name, not UUID; users who are not online give
        // null and are skipped.
        String playerName = event.getUser().getFriendlyName();
        Player player = Bukkit.getPlayer(playerName);
        
        if (player != null && player.isOnline()) {
            // 延迟1 tick在主线程执行
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Scheduling moves the update onto the server's main thread, since the LuckPerms
                // callback is not guaranteed to run there.
                plugin.getNameTagManager().updatePlayer(player);
            }, 1L);
        }
    }
}
