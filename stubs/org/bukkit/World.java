// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class World {

    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    /** The online players in this world. */
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getWorld() == this)
                .collect(Collectors.toList());
    }
}
