// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.command;

/** A command that the plug-in declares in plugin.yml. */
public class Command {
}
