// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.entity;

import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final World world;
    private final Location location;
    private final Set<String> permissions;

    public Player(Server server, String name, UUID uniqueId, World world, Location location,
                  Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.world = world;
        this.location = location;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** True only for the permissions that the player was given when joining. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    /** Prints the message as the JSON that a server sends its clients. */
    @Override
    public void sendMessage(Component message) {
        server.print("[chat -> " + name + "] " + GsonComponentSerializer.gson().serialize(message));
    }

    /** Prints the bytes as base64; refuses a channel that the plug-in did not register for outgoing use. */
    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing use");
        }
        // Always printed here, while a server drops the message unless the client registered the
        // channel.
        server.print("[" + channel + " -> " + name + "] " + Base64.getEncoder().encodeToString(message));
    }
}
