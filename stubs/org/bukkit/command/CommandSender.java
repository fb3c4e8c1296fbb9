// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: a player or the console. Replies go through Audience.sendMessage. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
