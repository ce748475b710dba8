/*
 * Keeps name tags in step with a player's session through three event handlers. On join, the tag
 * update is deferred by one tick. On a world change, it runs immediately. On quit, the player is
 * removed from the plugin's teams.
 */
package top.lorderio.betterNameTag.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import top.lorderio.betterNameTag.BetterNameTag;
import top.lorderio.betterNameTag.NameTagManager;

/**
 * 玩家事件监听器
 * 处理玩家加入、退出、世界切换等事件
 */
public class PlayerListener implements Listener {

    private final BetterNameTag plugin;
    private final NameTagManager nameTagManager;

    public PlayerListener(BetterNameTag plugin) {
        this.plugin = plugin;
        this.nameTagManager = plugin.getNameTagManager();
    }

    /**
     * 玩家加入事件
     * 延迟设置名称显示
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // 延迟1 tick执行
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The one-tick delay runs the update after the join event has finished being handled.
            nameTagManager.updatePlayer(player);
        }, 1L);
    }

    /**
     * 玩家切换世界事件
     * 重新设置名称显示
     */
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // World changes update at once, with no delay, unlike joins.
        nameTagManager.updatePlayer(player);
    }

    /**
     * 玩家退出事件
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quitting only removes the player from teams; no name update is scheduled.
        nameTagManager.removePlayerFromTeams(event.getPlayer());
    }
}
