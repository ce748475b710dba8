// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    Team getTeam(String name);

    Team registerNewTeam(String name);

    Set<Team> getTeams();
}
