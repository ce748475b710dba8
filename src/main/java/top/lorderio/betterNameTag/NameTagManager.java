/*
 * Shows a player's group prefix and suffix on their overhead name through a per-player scoreboard
 * team and on their tab list name. updatePlayer resolves the group through ConfigManager. A
 * per-player cover prefix or suffix can replace the group value for the overhead tag only. Both
 * values are cleaned and passed to applyTeam, while the tab name always uses the group values.
 * Covers are kept in memory by UUID, and each setter and removeCover refreshes the player at once.
 * Teams are named bnt_ plus the first eight UUID characters, and cleanup finds them by that bnt_
 * start.
 */
package top.lorderio.betterNameTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class NameTagManager {
    
    private final BetterNameTag plugin;
    private final Scoreboard mainScoreboard;
    
    /**
     * A missing key means the group value is used. A stored value wins even when empty, so an
     * empty cover clears that part of the tag.
     */
    private final Map<UUID, String> coverPrefixes = new HashMap<>();
    private final Map<UUID, String> coverSuffixes = new HashMap<>();
    
    private final Map<UUID, String> activeTeamNames = new HashMap<>();
    
    /**
     * Counts only visible characters; colour code pairs do not use up the limit.
     */
    private static final int MAX_VISIBLE_LENGTH = 16;
    
    public NameTagManager(BetterNameTag plugin) {
        this.plugin = plugin;
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        this.mainScoreboard = manager.getMainScoreboard();
    }
    
    /**
     * The value is stored raw with & codes; translation and truncation happen on each update.
     */
    public void setCoverPrefix(Player player, String prefix) {
        coverPrefixes.put(player.getUniqueId(), prefix);
        updatePlayer(player);
    }
    
    public void setCoverSuffix(Player player, String suffix) {
        coverSuffixes.put(player.getUniqueId(), suffix);
        updatePlayer(player);
    }
    
    public void removeCover(Player player) {
        coverPrefixes.remove(player.getUniqueId());
        coverSuffixes.remove(player.getUniqueId());
        updatePlayer(player);
    }
    
    public String getCoverPrefix(Player player) {
        return coverPrefixes.get(player.getUniqueId());
    }
    
    public String getCoverSuffix(Player player) {
        return coverSuffixes.get(player.getUniqueId());
    }
    
    public boolean hasCover(Player player) {
        return coverPrefixes.containsKey(player.getUniqueId()) || 
               coverSuffixes.containsKey(player.getUniqueId());
    }
    
    /**
     * 更新玩家的头顶名称和 Tab 列表
     */
    public void updatePlayer(Player player) {
        // Group lookup runs on every call, so permission changes take effect on the next update
        // without caching.
        ConfigManager configManager = plugin.getConfigManager();
        ConfigManager.GroupConfig baseConfig = configManager.getGroupForPlayer(player);
        
        String basePrefix = baseConfig.prefix;
        String baseSuffix = baseConfig.suffix;
        
        String nameTagPrefix = basePrefix;
        String nameTagSuffix = baseSuffix;
        
        if (coverPrefixes.containsKey(player.getUniqueId())) {
            nameTagPrefix = coverPrefixes.get(player.getUniqueId());
        }
        
        if (coverSuffixes.containsKey(player.getUniqueId())) {
            nameTagSuffix = coverSuffixes.get(player.getUniqueId());
        }
        
        nameTagPrefix = sanitizePrefix(nameTagPrefix);
        nameTagSuffix = sanitizeSuffix(nameTagSuffix);
        
        // 应用队伍（使用固定队伍名）
        applyTeam(player, nameTagPrefix, nameTagSuffix);
        
        // Covers never reach the tab list; it is always built from the group's prefix and suffix.
        String tabName = basePrefix + player.getName() + baseSuffix;
        String coloredTabName = ChatColor.translateAlternateColorCodes('&', tabName);
        player.setPlayerListName(coloredTabName);
    }
    
    /**
     * Every § pair is copied even after the cut, so later colour codes still apply. Example:
     * &c[Administrator]-Team becomes §c[Administrator]- because [Administrator]- is 16 visible
     * characters, Team is dropped and a warning is logged. A trailing § with nothing after it
     * counts as visible.
     */
    private String sanitizePrefix(String input) {
        if (input == null || input.isEmpty()) return "";
        
        String colored = ChatColor.translateAlternateColorCodes('&', input);
        StringBuilder result = new StringBuilder();
        StringBuilder visible = new StringBuilder();
        
        for (int i = 0; i < colored.length(); i++) {
            char c = colored.charAt(i);
            if (c == '§' && i + 1 < colored.length()) {
                result.append(c).append(colored.charAt(i + 1));
                i++;
            } else {
                visible.append(c);
                // The check runs after appending, so the 16th visible character is still kept.
                if (visible.length() <= MAX_VISIBLE_LENGTH) result.append(c);
            }
        }
        
        if (visible.length() > MAX_VISIBLE_LENGTH) {
            visible.setLength(MAX_VISIBLE_LENGTH);
            // The logged text is the part that was kept, not the part removed.
            plugin.getLogger().warning("前缀被截断: " + visible.toString());
        }
        
        return result.toString();
    }
    
    /**
     * Suffixes only get colour translation, with no length limit.
     */
    private String sanitizeSuffix(String input) {
        if (input == null || input.isEmpty()) return "";
        return ChatColor.translateAlternateColorCodes('&', input);
    }
    
    /**
     * 同步玩家的 team 到其当前 scoreboard
     */
    public void syncTeamsToPlayer(Player player) {
        if (player == null) return;
        
        Scoreboard targetBoard = player.getScoreboard();
        // A player with no scoreboard gets the main one, so the team below has a board to live on.
        if (targetBoard == null) {
            targetBoard = mainScoreboard;
            player.setScoreboard(targetBoard);
        }
        
        // 计算前缀和后缀
        ConfigManager configManager = plugin.getConfigManager();
        ConfigManager.GroupConfig baseConfig = configManager.getGroupForPlayer(player);
        String prefix = baseConfig.prefix;
        String suffix = baseConfig.suffix;
        
        if (coverPrefixes.containsKey(player.getUniqueId())) {
            prefix = coverPrefixes.get(player.getUniqueId());
        }
        if (coverSuffixes.containsKey(player.getUniqueId())) {
            suffix = coverSuffixes.get(player.getUniqueId());
        }
        
        prefix = sanitizePrefix(prefix);
        suffix = sanitizeSuffix(suffix);
        
        // 简化队伍名
        String teamName = "bnt_" + player.getUniqueId().toString().substring(0, 8);
        
        // 移除旧队伍后重新创建
        Team oldTeam = targetBoard.getTeam(teamName);
        if (oldTeam != null) {
            oldTeam.unregister();
        }
        
        Team team = targetBoard.registerNewTeam(teamName);
        team.setPrefix(prefix != null ? prefix : "");
        team.setSuffix(suffix != null ? suffix : "");
        team.addEntry(player.getName());
    }
    
    private void applyTeam(Player player, String prefix, String suffix) {
        Scoreboard targetBoard = player.getScoreboard();
        if (targetBoard == null) {
            targetBoard = mainScoreboard;
            player.setScoreboard(targetBoard);
        }
        
        String teamName = "bnt_" + player.getUniqueId().toString().substring(0, 8);
        
        // Takes the name out of every team on this board, so the player ends up only in their own
        // bnt_ team.
        for (Team team : targetBoard.getTeams()) {
            if (team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
            }
        }
        
        Team team = targetBoard.getTeam(teamName);
        
        // The team is created on the first update and reused afterwards, with only prefix and
        // suffix rewritten.
        if (team == null) {
            team = targetBoard.registerNewTeam(teamName);
        }
        
        team.setPrefix(prefix != null ? prefix : "");
        team.setSuffix(suffix != null ? suffix : "");
        
        team.addEntry(player.getName());
        
        if (player.getScoreboard() != targetBoard) {
            player.setScoreboard(targetBoard);
        }
    }
    
    private void syncTeamsFromMain(Scoreboard targetBoard) {
        if (targetBoard == mainScoreboard) return;
        
        Set<String> mainTeamNames = new HashSet<>();
        for (Team team : mainScoreboard.getTeams()) {
            if (team.getName().startsWith("bnt_")) {
                mainTeamNames.add(team.getName());
            }
        }
        
        for (Team team : targetBoard.getTeams()) {
            if (team.getName().startsWith("bnt_") && !mainTeamNames.contains(team.getName())) {
                team.unregister();
            }
        }
        
        for (Team team : mainScoreboard.getTeams()) {
            if (team.getName().startsWith("bnt_")) {
                Team targetTeam = targetBoard.getTeam(team.getName());
                if (targetTeam == null) {
                    targetTeam = targetBoard.registerNewTeam(team.getName());
                }
                targetTeam.setPrefix(team.getPrefix() != null ? team.getPrefix() : "");
                targetTeam.setSuffix(team.getSuffix() != null ? team.getSuffix() : "");
                
                for (String entry : team.getEntries()) {
                    if (!targetTeam.hasEntry(entry)) {
                        targetTeam.addEntry(entry);
                    }
                }
            }
        }
    }
    
    /**
     * Works on the main scoreboard only; the emptied teams stay registered until cleanup.
     */
    public void removePlayerFromTeams(Player player) {
        for (Team team : mainScoreboard.getTeams()) {
            if (team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
            }
        }
    }
    
    /**
     * Removes bnt_ teams from the main scoreboard only; teams on other scoreboards are left in
     * place. Called from onDisable.
     */
    public void cleanup() {
        for (Team team : mainScoreboard.getTeams()) {
            if (team.getName().startsWith("bnt_")) {
                team.unregister();
            }
        }
        activeTeamNames.clear();
    }
    
    /**
     * Reapplies tags with whatever groups ConfigManager holds now; it does not reload the config
     * itself.
     */
    public void reloadAllPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player);
        }
    }
}
