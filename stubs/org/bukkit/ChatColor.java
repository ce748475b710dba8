// Bukkit API 替身（stubs/）：不是真正的 Bukkit，只含插件调用的成员。
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), GRAY('7');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                // Unlike Bukkit, the code character after it keeps its case.
                chars[i] = '§';
            }
        }
        return new String(chars);
    }
}
