package top.lorderio.betterNameTag.api;

import top.lorderio.betterNameTag.BetterNameTag;

/**
 * API 服务提供者类
 * 用于获取 API 实例
 */
public class NameTagProvider {

    /**
     * Single shared instance; null means the plugin has not registered it yet or has unregistered
     * it.
     */
    private static BetterNameTagAPI api;

    /**
     * 获取 API 实例
     * 
     * @return API 实例
     * @throws IllegalStateException 如果 API 尚未初始化
     */
    public static BetterNameTagAPI getAPI() {
        if (api == null) {
            throw new IllegalStateException("BetterNameTag API 尚未初始化！请确保 BetterNameTag 已正确加载。");
        }
        return api;
    }

    /**
     * 注册 API（由插件内部调用）
     */
    public static void register(BetterNameTag plugin) {
        // A second register call is ignored while an instance exists, so the first plugin's
        // managers stay in use until unregister.
        if (api == null) {
            api = new BetterNameTagAPI(plugin);
            plugin.getLogger().info("BetterNameTag API 已注册！");
        }
    }

    /**
     * 注销 API（由插件内部调用）
     */
    public static void unregister() {
        api = null;
    }

    /**
     * 检查 API 是否可用
     * 
     * @return 如果 API 可用返回 true
     */
    public static boolean isAvailable() {
        return api != null;
    }
}
