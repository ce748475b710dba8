/*
 * Starts the plugin inside a ConsoleServer and drives it with console lines such as join, perm,
 * world, lp, list and bnt subcommands. It then checks the captured console text, the public API
 * and the teams on the main scoreboard. Each test deletes the config first, so enabling writes the
 * defaults, then builds a fresh server through start; the after hook stops it. All output lands in
 * one buffer that run clears first, so each call returns only what its own lines printed.
 */
package top.lorderio.betterNameTag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ConsoleServer;
import top.lorderio.betterNameTag.api.BetterNameTagAPI;
import top.lorderio.betterNameTag.api.NameTagProvider;

/** 通过替身服务器按 plugin.yml 加载插件，以控制台行驱动 */
class BetterNameTagTest {

    /**
     * Relative to the working directory. removeConfig deletes it and writeConfig replaces it, so
     * YAML written before start or before a reload takes the place of the defaults.
     */
    private static final Path CONFIG = Path.of("target/server/plugins/BetterNameTag/config.yml");

    /**
     * Shared by the PrintStream handed to ConsoleServer and by run. That stream auto-flushes, so
     * the text is already in the buffer when run reads it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;

    @BeforeEach
    void removeConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
    }

    @AfterEach
    void stop() {
        // Null when start never built a server, or when a test already stopped it and cleared the
        // field, so stop is not sent twice.
        if (server != null) {
            server.run("stop");
        }
    }

    /**
     * Output printed by these start lines is discarded by the next run's reset.
     */
    private void start(boolean luckPerms, String... lines) throws Exception {
        server = new ConsoleServer(new PrintStream(output, true, StandardCharsets.UTF_8), luckPerms);
        run(lines);
    }

    /** 执行控制台行，返回它们输出的内容 */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private void writeConfig(String yaml) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, yaml);
    }

    /**
     * Counts every team whose entries hold the name, so a size of 1 means the player sits in
     * exactly one team.
     */
    private static List<Team> teamsOf(String name) {
        return Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream()
            .filter(team -> team.hasEntry(name)).toList();
    }

    @Test
    void enableSavesConfigAndDisableRemovesApiAndTeams() throws Exception {
        // No plugin is enabled yet, so getAPI throws. This holds only if the previous test's stop
        // cleared the provider.
        assertThrows(IllegalStateException.class, NameTagProvider::getAPI);
        start(false, "join Alice");
        assertTrue(Files.exists(CONFIG));
        assertTrue(NameTagProvider.isAvailable());
        assertTrue(run("bnt").contains("BetterNameTag 命令帮助"));
        assertEquals(1, teamsOf("Alice").size());
        // Stopped by hand, and the field is nulled so the after hook does not stop it again.
        server.run("stop");
        server = null;
        assertFalse(NameTagProvider.isAvailable());
        assertTrue(Bukkit.getScoreboardManager().getMainScoreboard().getTeams().isEmpty());
    }

    @Test
    void joinAppliesFirstHeldGroupAndWorldChangeReappliesIt() throws Exception {
        // Alice gets vip before admin yet shows the Admin tag, so grant order does not decide the
        // group. Admin comes first in getAllGroups.
        start(false, "join Alice", "join Bob op", "perm Bob bnt.group.admin true",
            "perm Alice bnt.group.vip true", "perm Alice bnt.group.admin true", "world Alice", "world Bob");
        String list = run("list");
        assertTrue(list.contains("Alice | Tab: §c[管理] Alice | 头顶: §c[管理] Alice"), list);
        // OP 没有 bnt.bypassop 时落到 bnt.default 分组
        assertTrue(list.contains("Bob | Tab: §7Bob | 头顶: §7Bob"), list);
        Team team = teamsOf("Alice").get(0);
        // Plugin teams carry a bnt_ prefix, and the group prefix is kept exactly, trailing space
        // included.
        assertTrue(team.getName().startsWith("bnt_"));
        assertEquals("§c[管理] ", team.getPrefix());
    }

    @Test
    void groupWithoutPermissionIsSkippedAndNoGroupsGivesDefault() throws Exception {
        // Broken has no Permission, so it is skipped despite its SortPriority, leaving Member on
        // bnt.default.
        writeConfig("Groups:\n  Broken:\n    Prefix: '&4X'\n    SortPriority: 1\n"
            + "  Member:\n    Permission: bnt.default\n    Prefix: '&b'\n    Suffix: '&e!'\n");
        start(false, "join Alice");
        assertTrue(run("list").contains("Alice | Tab: §bAlice§e! | 头顶: §bAlice§e!"));
        // With no Groups section, the reload falls back to a group with prefix §7 and suffix §f.
        writeConfig("Other: 1\n");
        assertTrue(run("bnt reload", "list").contains("Alice | Tab: §7Alice§f | 头顶: §7Alice§f"));
    }

    @Test
    void adminCommandsSetReadAndRemoveCovers() throws Exception {
        start(false, "join Alice");
        run("bnt coverprefix Alice &a[新人]", "bnt coversuffix Alice &b*");
        // Covers change only the head tag; Tab still shows the group's plain §7 name.
        assertTrue(run("list").contains("Tab: §7Alice | 头顶: §a[新人]Alice§b*"));
        String info = run("bnt info Alice");
        assertTrue(info.contains("覆盖前缀: §a[新人]") && info.contains("覆盖后缀: §b*"), info);
        // The newline right after the name shows the cover suffix was removed too.
        assertTrue(run("bnt removecover Alice", "list").contains("头顶: §7Alice\n"));
        assertTrue(run("bnt info Alice").contains("覆盖前缀: §c无"));
        assertTrue(run("bnt reload").contains("配置已重新加载"));
    }

    @Test
    void commandErrors() throws Exception {
        start(false, "join Alice");
        // "as Alice" sends the line as that player, who lacks the admin permission. The reply is
        // echoed with her name in front.
        for (String sub : List.of("coverprefix Alice x", "coversuffix Alice x", "removecover Alice", "reload")) {
            assertTrue(run("as Alice bnt " + sub).contains("Alice: §c你没有权限执行此命令！"), sub);
        }
        assertTrue(run("bnt coverprefix Alice").contains("用法: /bnt coverprefix"));
        assertTrue(run("bnt coversuffix Alice").contains("用法: /bnt coversuffix"));
        assertTrue(run("bnt removecover").contains("用法: /bnt removecover"));
        assertTrue(run("bnt info").contains("用法: /bnt info"));
        for (String sub : List.of("coverprefix Nobody x", "coversuffix Nobody x", "removecover Nobody", "info Nobody")) {
            assertTrue(run("bnt " + sub).contains("找不到玩家: Nobody"), sub);
        }
        // An unknown subcommand falls back to the help text.
        assertTrue(run("bnt unknown").contains("BetterNameTag 命令帮助"));
        // None of the failed commands left a cover behind.
        assertFalse(NameTagProvider.getAPI().hasCover(Bukkit.getPlayer("Alice")));
    }

    @Test
    void apiCoversGroupsAndReload() throws Exception {
        start(false, "join Alice");
        BetterNameTagAPI api = NameTagProvider.getAPI();
        // A lower-case name still finds Alice.
        Player alice = Bukkit.getPlayer("alice");
        api.setCoverPrefix(alice, "§d[API]");
        api.setCoverSuffix(alice, "§e+");
        assertTrue(api.hasCover(alice));
        assertEquals("§d[API]", api.getCoverPrefix(alice));
        assertEquals("§e+", api.getCoverSuffix(alice));
        assertEquals("§d[API]", teamsOf("Alice").get(0).getPrefix());
        api.removeCover(alice);
        assertFalse(api.hasCover(alice));
        assertNull(api.getCoverPrefix(alice));
        assertEquals("Default", api.getBaseGroup(alice).name);
        assertEquals(List.of("Admin", "VIP", "Default"), api.getAllGroups().stream().map(group -> group.name).toList());

        run("perm Alice bnt.group.vip true");
        // Re-evaluates the group after the permission change.
        api.updatePlayer(alice);
        assertEquals("§6[VIP] ", teamsOf("Alice").get(0).getPrefix());
        // Blanks the prefix by hand; syncTeamsToPlayer then rewrites it from the plugin's state.
        teamsOf("Alice").get(0).setPrefix("");
        api.syncTeamsToPlayer(alice);
        assertEquals("§6[VIP] ", teamsOf("Alice").get(0).getPrefix());

        writeConfig("Groups:\n  Only:\n    Permission: bnt.default\n    Prefix: '&3'\n");
        // Re-reads the file and reapplies the tag to the online player without a rejoin.
        api.reload();
        assertEquals("Only", api.getBaseGroup(alice).name);
        assertEquals("§3", teamsOf("Alice").get(0).getPrefix());
    }

    @Test
    void longPrefixIsCutTo16VisibleCharactersKeepingColours() throws Exception {
        start(false, "join Alice", "bnt coverprefix Alice &l&a0123456789ABCDEFGHIJ");
        // Colour codes do not count: §l§a plus 16 characters, 0123456789ABCDEF, with GHIJ dropped.
        assertEquals("§l§a0123456789ABCDEF", teamsOf("Alice").get(0).getPrefix());
        // [新人] takes 4 of the 16 visible characters, so only 12 digits and letters, 0123456789AB,
        // fit after it.
        run("bnt coverprefix Alice &a[新&b人&c]0123456789ABCDEFGH");
        assertEquals("§a[新§b人§c]0123456789AB", teamsOf("Alice").get(0).getPrefix());
    }

    @Test
    void luckPermsDecidesTheGroupAndItsChangesRefreshTheTag() throws Exception {
        // With LuckPerms on, the admin permission granted through perm does not choose the group,
        // so Alice lists as Default.
        start(true, "join Alice op", "perm Alice bnt.bypassop true", "perm Alice bnt.group.admin true", "world Alice");
        assertTrue(run("list").contains("Alice | Tab: §7Alice | 头顶: §7Alice"));
        // The lp grant alone refreshes the tag to VIP, with no world change or updatePlayer.
        assertTrue(run("lp Alice bnt.group.vip true", "list").contains("Alice | Tab: §6[VIP] Alice §e★ | 头顶: §6[VIP] Alice §e★"));
    }

    @Test
    void quitTakesThePlayerOutOfTheTeams() throws Exception {
        start(false, "join Alice");
        assertEquals(1, teamsOf("Alice").size());
        // After quitting, the name is in no team on the main scoreboard.
        run("quit Alice");
        assertTrue(teamsOf("Alice").isEmpty());
    }
}
