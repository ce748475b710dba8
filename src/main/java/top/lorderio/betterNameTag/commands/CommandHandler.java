/*
 * Handles /bnt by choosing a handler from the first argument, ignoring case. Each handler checks
 * its own input in order: permission (info has no permission check), argument count, then an
 * online target resolved with Bukkit.getPlayer. It then calls NameTagManager or ConfigManager and
 * reports the result to the sender. Every path returns true, so Bukkit never prints the command's
 * usage text itself.
 */
package top.lorderio.betterNameTag.commands;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.lorderio.betterNameTag.BetterNameTag;
import top.lorderio.betterNameTag.ConfigManager;
import top.lorderio.betterNameTag.NameTagManager;

/**
 * 命令处理器
 * 处理 /bnt 相关命令
 */
public class CommandHandler implements CommandExecutor {

    private final BetterNameTag plugin;
    private final NameTagManager nameTagManager;

    public CommandHandler(BetterNameTag plugin) {
        this.plugin = plugin;
        this.nameTagManager = plugin.getNameTagManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /bnt shows the help list instead of failing.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing lets "/bnt CoverPrefix" match the same case as "coverprefix".
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "coverprefix":
                return handleCoverPrefix(sender, args);
            case "coversuffix":
                return handleCoverSuffix(sender, args);
            case "removecover":
                return handleRemoveCover(sender, args);
            case "reload":
                return handleReload(sender);
            case "info":
                return handleInfo(sender, args);
            // Unknown subcommands also return true after showing help, so Bukkit's fallback usage
            // message is suppressed.
            default:
                sendHelp(sender);
                return true;
        }
    }

    /**
     * 处理 coverprefix 命令
     */
    private boolean handleCoverPrefix(CommandSender sender, String[] args) {
        // Permission is checked before argument count, so a sender without bnt.admin gets the
        // denial rather than usage hints.
        if (!sender.hasPermission("bnt.admin")) {
            sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
            return true;
        }

        // args[0] is the subcommand itself, so "/bnt coverprefix Steve &a[VIP]" gives three
        // arguments, the minimum needed.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "用法: /bnt coverprefix <玩家名> <前缀>");
            return true;
        }

        // Only online players are found; an offline name gives null and the error message below.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "找不到玩家: " + args[1]);
            return true;
        }

        // Only args[2] is read, so a prefix typed with spaces keeps only its first word. The &
        // codes become colour codes, so "&c[Admin]" becomes a red "[Admin]".
        String prefix = ChatColor.translateAlternateColorCodes('&', args[2]);
        nameTagManager.setCoverPrefix(target, prefix);
        sender.sendMessage(ChatColor.GREEN + "已为玩家 " + target.getName() + " 设置覆盖前缀: " + prefix);
        return true;
    }

    /**
     * 处理 coversuffix 命令
     */
    private boolean handleCoverSuffix(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bnt.admin")) {
            sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "用法: /bnt coversuffix <玩家名> <后缀>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "找不到玩家: " + args[1]);
            return true;
        }

        // Same rules as the prefix: a single word, with & codes translated.
        String suffix = ChatColor.translateAlternateColorCodes('&', args[2]);
        nameTagManager.setCoverSuffix(target, suffix);
        sender.sendMessage(ChatColor.GREEN + "已为玩家 " + target.getName() + " 设置覆盖后缀: " + suffix);
        return true;
    }

    /**
     * 处理 removecover 命令
     */
    private boolean handleRemoveCover(CommandSender sender, String[] args) {
        if (!sender.hasPermission("bnt.admin")) {
            sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
            return true;
        }

        // Only the player name is required, so two arguments are enough.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /bnt removecover <玩家名>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "找不到玩家: " + args[1]);
            return true;
        }

        // Both cover prefix and cover suffix are cleared in one call; there is no command to
        // remove just one.
        nameTagManager.removeCover(target);
        sender.sendMessage(ChatColor.GREEN + "已移除玩家 " + target.getName() + " 的覆盖层");
        return true;
    }

    /**
     * 处理 reload 命令
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("bnt.admin")) {
            sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
            return true;
        }

        // Configuration is reloaded before players are refreshed, so the refreshed tags come from
        // the new config.
        plugin.getConfigManager().reload();
        nameTagManager.reloadAllPlayers();
        sender.sendMessage(ChatColor.GREEN + "BetterNameTag 配置已重新加载！");
        return true;
    }

    /**
     * 处理 info 命令
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        // There is no permission check here, so any sender may view any online player's name
        // information.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /bnt info <玩家名>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "找不到玩家: " + args[1]);
            return true;
        }

        // 显示玩家的名称信息
        ConfigManager.GroupConfig base = plugin.getConfigManager().getGroupForPlayer(target);
        // Both cover values may be null when no cover is set; they are handled when printed.
        String coverPrefix = nameTagManager.getCoverPrefix(target);
        String coverSuffix = nameTagManager.getCoverSuffix(target);

        sender.sendMessage(ChatColor.GOLD + "=== " + target.getName() + " 的名称信息 ===");
        // The base group is read straight from config, so these lines show the configured group
        // values, not the cover.
        sender.sendMessage(ChatColor.GRAY + "基础前缀: " + base.prefix);
        sender.sendMessage(ChatColor.GRAY + "基础后缀: " + base.suffix);
        // A missing cover shows as a red "无" rather than the word null.
        sender.sendMessage(ChatColor.GRAY + "覆盖前缀: " + (coverPrefix != null ? coverPrefix : ChatColor.RED + "无"));
        sender.sendMessage(ChatColor.GRAY + "覆盖后缀: " + (coverSuffix != null ? coverSuffix : ChatColor.RED + "无"));
        return true;
    }

    /**
     * 发送帮助信息
     */
    private void sendHelp(CommandSender sender) {
        // Help is shown to every sender, including subcommands they lack permission to run.
        sender.sendMessage(ChatColor.GOLD + "=== BetterNameTag 命令帮助 ===");
        sender.sendMessage(ChatColor.GRAY + "/bnt coverprefix <玩家> <前缀> - 设置覆盖前缀");
        sender.sendMessage(ChatColor.GRAY + "/bnt coversuffix <玩家> <后缀> - 设置覆盖后缀");
        sender.sendMessage(ChatColor.GRAY + "/bnt removecover <玩家> - 移除覆盖层");
        sender.sendMessage(ChatColor.GRAY + "/bnt reload - 重新加载配置");
        sender.sendMessage(ChatColor.GRAY + "/bnt info <玩家> - 查看玩家名称信息");
    }
}
