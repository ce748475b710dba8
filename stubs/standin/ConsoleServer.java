// Minecraft 服务器替身（stubs/）：不是真正的服务器。它只做宿主的部分：按 plugin.yml 加载并启用插件，
// 从标准输入读取控制台行（玩家进出、换世界、权限、命令），每行之后推进一个 tick 并运行到期的任务。
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler, ScoreboardManager {

    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private final Scoreboard mainScoreboard = new Board();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new Sender("CONSOLE");
    private final LuckPermsStandIn luckPerms;
    private final JavaPlugin plugin;
    private long tick;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        ConsoleServer server = new ConsoleServer(System.out, Arrays.asList(args).contains("luckperms"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("出错: " + e);
            }
        }
        server.run("stop");
    }

    /** 启动：设为 Bukkit 的服务器，需要时先加载 LuckPerms 替身，再按 plugin.yml 加载并启用插件 */
    @SuppressWarnings("unchecked")
    public ConsoleServer(PrintStream out, boolean withLuckPerms) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        luckPerms = withLuckPerms ? new LuckPermsStandIn() : null;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
            .forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
            .keySet().forEach(name -> commands.put(name, new PluginCommand(name) { }));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, File.class, Map.class);
        init.setAccessible(true);
        // The data folder is under target/server/plugins rather than the server's own plugins
        // folder.
        init.invoke(plugin, this, new File("target/server/plugins", (String) description.get("name")), commands);
        plugin.onEnable();
    }

    /** 执行一行控制台输入，之后推进一个 tick；stop 时返回 false */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.put(words[1].toLowerCase(), player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                callEvent(new PlayerQuitEvent(getPlayer(words[1])));
                players.remove(words[1].toLowerCase());
            }
            case "world" -> callEvent(new PlayerChangedWorldEvent(getPlayer(words[1])));
            case "perm" -> players.get(words[1].toLowerCase()).permissions.put(words[2], Boolean.parseBoolean(words[3]));
            case "lp" -> {
                if (luckPerms == null) {
                    out.println("LuckPerms 未加载：以 luckperms 参数启动");
                } else {
                    luckPerms.set(getPlayer(words[1]), words[2], Boolean.parseBoolean(words[3]));
                }
            }
            case "as" -> command(getPlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "list" -> players.values().forEach(player -> out.println(player.getName()
                + " | Tab: " + player.listName + " | 头顶: " + nameTag(player)));
            case "stop" -> {
                plugin.onDisable();
                if (luckPerms != null) {
                    luckPerms.unregister();
                }
                return false;
            }
            case "" -> { }
            default -> command(console, words);
        }
        // Time advances one tick per console line, not every 50 milliseconds as on a real server,
        // so a task delay counts input lines.
        tick++;
        List<Map.Entry<Long, Runnable>> due = tasks.stream().filter(task -> task.getKey() <= tick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.getValue().run());
        return true;
    }

    private void command(CommandSender sender, String[] words) {
        String name = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(name.toLowerCase());
        if (command == null) {
            sender.sendMessage("未知命令: " + name);
        } else {
            command.execute(sender, name, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /**
     * Reads teams from the main scoreboard only, even when the player was given another one,
     * whereas in the game each viewer sees the teams of their own scoreboard.
     */
    private String nameTag(Player player) {
        for (Team team : mainScoreboard.getTeams()) {
            if (team.hasEntry(player.getName())) {
                return team.getPrefix() + player.getName() + team.getSuffix();
            }
        }
        return player.getName();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Exact case-insensitive match only, whereas Bukkit falls back to the closest online name
        // starting with the given text.
        return players.get(name.toLowerCase());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public handler methods are found, in no priority order, and a handler's
            // exception propagates and stops later listeners; Bukkit also calls private handlers
            // declared in the listener class, orders them by priority and logs handler exceptions.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("事件处理出错: " + method, e);
                    }
                }
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new AbstractMap.SimpleEntry<>(tick + Math.max(1, delay), task));
        return new BukkitTask() { };
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    /** 控制台：拥有全部权限 */
    private class Sender implements CommandSender {

        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class StandInPlayer extends Sender implements Player {

        private final UUID uniqueId = UUID.randomUUID();
        private final boolean op;
        private final Map<String, Boolean> permissions = new HashMap<>();
        private Scoreboard scoreboard = mainScoreboard;
        private String listName;

        StandInPlayer(String name, boolean op) {
            super(name);
            this.op = op;
            this.listName = name;
        }

        @Override
        public void sendMessage(String message) {
            // Prefixes the player's name so console output shows who received each message.
            out.println(getName() + ": " + message);
        }

        /** 依次看玩家身上设的权限、plugin.yml 的 default、OP 身份 */
        @Override
        public boolean hasPermission(String permission) {
            Boolean set = permissions.get(permission);
            if (set != null) {
                return set;
            }
            // Only true, op and not op are understood, and any other text counts as false, whereas
            // Bukkit also accepts aliases such as isop or notop.
            return switch (permissionDefaults.getOrDefault(permission, "op")) {
                case "true" -> true;
                case "op" -> op;
                case "not op" -> !op;
                default -> false;
            };
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean isOnline() {
            return players.containsValue(this);
        }

        @Override
        public Scoreboard getScoreboard() {
            return scoreboard;
        }

        @Override
        public void setScoreboard(Scoreboard scoreboard) {
            this.scoreboard = scoreboard;
        }

        @Override
        public void setPlayerListName(String name) {
            this.listName = name;
        }
    }

    /** 计分板：一个条目在同一计分板上只属于一个队伍 */
    private static class Board implements Scoreboard {

        private final Map<String, Team> teams = new LinkedHashMap<>();

        @Override
        public Team getTeam(String name) {
            return teams.get(name);
        }

        @Override
        public Team registerNewTeam(String name) {
            if (teams.containsKey(name)) {
                throw new IllegalArgumentException("队伍已存在: " + name);
            }
            Team team = new BoardTeam(name);
            teams.put(name, team);
            return team;
        }

        @Override
        public Set<Team> getTeams() {
            return new LinkedHashSet<>(teams.values());
        }

        private class BoardTeam implements Team {

            private final String name;
            private final Set<String> entries = new LinkedHashSet<>();
            private String prefix = "";
            private String suffix = "";

            BoardTeam(String name) {
                this.name = name;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public String getSuffix() {
                return suffix;
            }

            @Override
            public void setPrefix(String prefix) {
                this.prefix = prefix;
            }

            @Override
            public void setSuffix(String suffix) {
                this.suffix = suffix;
            }

            @Override
            public void addEntry(String entry) {
                teams.values().forEach(team -> team.removeEntry(entry));
                entries.add(entry);
            }

            @Override
            public boolean removeEntry(String entry) {
                return entries.remove(entry);
            }

            @Override
            public boolean hasEntry(String entry) {
                return entries.contains(entry);
            }

            @Override
            public Set<String> getEntries() {
                return Set.copyOf(entries);
            }

            @Override
            public void unregister() {
                // The removed team keeps working, unlike Bukkit, where calls on an unregistered
                // team throw IllegalStateException.
                teams.remove(name);
            }
        }
    }
}
