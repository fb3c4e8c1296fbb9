// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PrintStream out;
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(PrintStream out) {
        this.out = out;
    }

    /** The players who joined and have not quit; the console host adds and removes them here. */
    public List<Player> getOnlinePlayers() {
        // A mutable list here; Bukkit returns an unmodifiable collection.
        return onlinePlayers;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Writes one line of the server's console output. */
    public void print(String line) {
        out.println(line);
    }
}
