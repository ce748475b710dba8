// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    protected PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Skips Bukkit's permission check and usage message.
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
