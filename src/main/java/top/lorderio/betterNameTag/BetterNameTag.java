/*
 * Plugin entry point that wires the name tag system together on enable and tears it down on
 * disable. onEnable builds ConfigManager before NameTagManager, because NameTagManager reads group
 * data through getConfigManager. Listeners, the bnt command, the provider and the LuckPerms
 * listener are registered before every online player is refreshed, so players already on the
 * server get tags too.
 */
package top.lorderio.betterNameTag;

import org.bukkit.plugin.java.JavaPlugin;

import top.lorderio.betterNameTag.api.NameTagProvider;
import top.lorderio.betterNameTag.commands.CommandHandler;
import top.lorderio.betterNameTag.listeners.LuckPermsListener;
import top.lorderio.betterNameTag.listeners.PlayerListener;

public class BetterNameTag extends JavaPlugin {
    
    private static BetterNameTag instance;
    private ConfigManager configManager;
    private NameTagManager nameTagManager;
    
    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config only when none exists yet, so ConfigManager.reload has a file
        // to read.
        saveDefaultConfig();
        
        // 初始化配置管理器
        configManager = new ConfigManager(this);
        
        // 初始化名称标签管理器
        nameTagManager = new NameTagManager(this);
        
        // 注册事件监听器
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        
        // 注册命令
        getCommand("bnt").setExecutor(new CommandHandler(this));
        
        // 注册 NameTagProvider
        NameTagProvider.register(this);
        
        // 注册 LuckPerms 监听器
        new LuckPermsListener(this);
        
        // 初始化所有在线玩家
        getServer().getOnlinePlayers().forEach(nameTagManager::updatePlayer);
        
        getLogger().info("BetterNameTag 已启用！");
    }
    
    @Override
    public void onDisable() {
        // 注销 NameTagProvider
        NameTagProvider.unregister();
        
        // 清理所有队伍
        if (nameTagManager != null) {
            nameTagManager.cleanup();
        }
        
        getLogger().info("BetterNameTag 已禁用！");
    }
    
    public static BetterNameTag getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public NameTagManager getNameTagManager() {
        return nameTagManager;
    }
}
