// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
