// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();
}
