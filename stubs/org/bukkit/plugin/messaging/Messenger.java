// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one incoming listener per channel name, ignoring the plug-in argument, so registering a
 * channel again replaces the earlier listener, unlike Bukkit, which keeps every plug-in's
 * registration and delivers to each.
 */
public class Messenger {

    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final Map<JavaPlugin, Set<String>> outgoing = new HashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel) {
        incoming.remove(channel);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).remove(channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    /** Hands a message from a player to the listener registered for its channel, if any. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
