/*
 * Plugin entry point: on enable it writes the default config if absent, reads limits into fields,
 * creates the message manager and registers a handler on the plugin channel for incoming and
 * outgoing traffic, and on disable it unregisters both directions. The manager reads these fields
 * back through getters on every check, so a reload changes limits without rebuilding anything. The
 * permission methods are thin wrappers over permission nodes, and the command routes play to the
 * network handler and reload and debug to the config and manager.
 */
package net.wellato;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.wellato.network.PluginMessageHandler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Основной класс плагина VoiceMessages
 */
public class WellaTo extends JavaPlugin {
    
    /**
     * Set in onEnable; getInstance returns null before the plugin is enabled.
     */
    private static WellaTo instance;
    private VoiceMessageManager messageManager;
    private PluginMessageHandler networkHandler;
    
    public static final String CHANNEL = "voicemessages:main";
    
    // Конфигурация
    private int localRadius;
    private float maxDuration;
    private long cooldownMs;
    private int maxMessagesPerMinute;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Загрузка конфигурации
        saveDefaultConfig();
        // Limits are loaded before the channel handler is registered, so incoming traffic never
        // reaches unset fields.
        loadConfigValues();
        
        // Инициализация менеджера
        messageManager = new VoiceMessageManager(this);
        
        // Регистрация PluginMessage канала
        networkHandler = new PluginMessageHandler(this);
        // The same channel is registered incoming, dispatched to networkHandler, and outgoing, so
        // the plugin can also send on it.
        getServer().getMessenger().registerIncomingPluginChannel(
            this, CHANNEL, networkHandler
        );
        getServer().getMessenger().registerOutgoingPluginChannel(
            this, CHANNEL
        );
        
        getLogger().info("VoiceMessages plugin enabled!");
        getLogger().info("Local radius: " + localRadius + " blocks");
    }
    
    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterIncomingPluginChannel(this, CHANNEL);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);
        getLogger().info("VoiceMessages plugin disabled!");
    }
    
    /**
     * Команда /voicemsg: play &lt;id&gt; (клик по маркеру в чате), reload и debug
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {
        // Returning false makes Bukkit show the command's usage; that happens with no arguments, a
        // missing or malformed message ID, and an unknown subcommand.
        if (args.length == 0) {
            return false;
        }
        switch (args[0]) {
            case "play" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("Только игроки могут воспроизводить сообщения", NamedTextColor.RED));
                    return true;
                }
                if (args.length < 2) {
                    return false;
                }
                UUID messageId;
                try {
                    // A string that is not a valid UUID throws IllegalArgumentException and falls
                    // back to the usage reply.
                    messageId = UUID.fromString(args[1]);
                } catch (IllegalArgumentException e) {
                    return false;
                }
                networkHandler.playMessage(player, messageId);
                return true;
            }
            case "reload", "debug" -> {
                // Both admin subcommands share this permission check; without it the sender only
                // gets the refusal text.
                if (!sender.hasPermission("voicemessages.admin")) {
                    sender.sendMessage(Component.text("Нет прав на эту команду", NamedTextColor.RED));
                } else if (args[0].equals("reload")) {
                    reloadConfigValues();
                    sender.sendMessage(Component.text("Конфигурация перезагружена", NamedTextColor.GREEN));
                } else {
                    sender.sendMessage(Component.text(messageManager.getDebugInfo()));
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }
    
    private void loadConfigValues() {
        FileConfiguration config = getConfig();
        // Defaults used when a key is missing: 100 blocks, 60 seconds, 3000 ms and 10 messages per
        // minute.
        localRadius = config.getInt("local-radius", 100);
        maxDuration = (float) config.getDouble("max-duration", 60);
        cooldownMs = config.getLong("cooldown", 3000);
        maxMessagesPerMinute = config.getInt("max-messages-per-minute", 10);
    }
    
    /**
     * Перезагрузить конфигурацию
     */
    public void reloadConfigValues() {
        // reloadConfig rereads the file from disk and must come first, otherwise loadConfigValues
        // would copy the old values again.
        reloadConfig();
        loadConfigValues();
    }
    
    /**
     * Проверка прав на отправку глобальных сообщений
     */
    public boolean canSendGlobal(Player player) {
        return player.hasPermission("voicemessages.send.global");
    }
    
    /**
     * Проверка прав на отправку локальных сообщений
     */
    public boolean canSendLocal(Player player) {
        return player.hasPermission("voicemessages.send.local");
    }
    
    /**
     * Проверка прав на отправку приватных сообщений
     */
    public boolean canSendPrivate(Player player) {
        return player.hasPermission("voicemessages.send.private");
    }
    
    /**
     * Проверка прав на получение сообщений
     */
    public boolean canReceive(Player player) {
        return player.hasPermission("voicemessages.receive");
    }
    
    /**
     * Проверка обхода кулдауна
     */
    public boolean bypassCooldown(Player player) {
        return player.hasPermission("voicemessages.bypass.cooldown");
    }
    
    /**
     * Проверка обхода ограничения длительности
     */
    public boolean bypassDuration(Player player) {
        return player.hasPermission("voicemessages.bypass.duration");
    }
    
    /**
     * Получить максимальную допустимую длительность для игрока
     */
    public float getMaxDurationForPlayer(Player player) {
        // The bypass permission gives 300 seconds regardless of any tier permissions.
        if (bypassDuration(player)) {
            return 300; // 5 минут для тех кто может обходить
        }
        // Проверяем специальные права на длительность
        float playerMax = -1;
        // The highest granted tier wins: holding the 30 and 90 nodes gives 90; holding none leaves
        // -1 and falls back to the configured max-duration. A tier can also lower the limit, since
        // holding only the 5 node gives 5 even when the config says 60.
        for (int seconds : new int[]{5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300}) {
            if (player.hasPermission("voicemessages.duration." + seconds)) {
                playerMax = Math.max(playerMax, seconds);
            }
        }
        return playerMax > 0 ? playerMax : maxDuration;
    }
    
    // Геттеры
    public static WellaTo getInstance() { return instance; }
    public VoiceMessageManager getMessageManager() { return messageManager; }
    /**
     * Within these files the radius is only logged at enable time and exposed here.
     */
    public int getLocalRadius() { return localRadius; }
    public float getMaxDuration() { return maxDuration; }
    public long getCooldownMs() { return cooldownMs; }
    public int getMaxMessagesPerMinute() { return maxMessagesPerMinute; }
}
