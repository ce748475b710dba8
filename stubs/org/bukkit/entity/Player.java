// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends CommandSender {

    UUID getUniqueId();

    boolean isOp();

    boolean isOnline();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void setPlayerListName(String name);
}
