// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Called by the console host when it starts a server. */
    public static void setServer(Server newServer) {
        // Replaces any earlier server, whereas Bukkit's setServer throws once one is set.
        server = newServer;
    }

    /** The online player with this id, or null. */
    public static Player getPlayer(UUID id) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
