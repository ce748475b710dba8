// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {

    String getName();

    String getPrefix();

    String getSuffix();

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
