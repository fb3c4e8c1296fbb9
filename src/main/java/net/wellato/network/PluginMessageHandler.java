/*
 * Reassembles voice-message uploads that clients send over the plugin channel in chunks, stores
 * the finished audio through the message manager and posts a clickable chat marker; it also
 * streams stored audio back to clients in chunks. Incoming packets enter onPluginMessageReceived,
 * which dispatches on the first byte. An upload-start packet is validated and opens a session
 * keyed by the client-chosen upload id. Chunk packets then append bytes to that session until the
 * declared size is reached, and a request packet plays a stored message. The session map is shared
 * by packet handling and a repeating cleanup task that drops sessions older than the timeout.
 */
package net.wellato.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.wellato.VoiceMessageManager;
import net.wellato.WellaTo;
import net.wellato.data.VoiceMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Listens on WellaTo.CHANNEL only; the same channel is used for every reply it sends.
 */
public class PluginMessageHandler implements PluginMessageListener {

    /**
     * Source of the logger, scheduler, message manager, local radius and receive permission check.
     */
    private final WellaTo plugin;

    // ID пакетов
    private static final byte PACKET_UPLOAD_START = 0x01;
    private static final byte PACKET_REQUEST = 0x02;
    /**
     * ERROR, AUDIO_START and AUDIO_CHUNK are only written by this class; the receive switch never
     * dispatches them.
     */
    private static final byte PACKET_ERROR = 0x04;
    private static final byte PACKET_UPLOAD_CHUNK = 0x05;
    private static final byte PACKET_AUDIO_START = 0x06;
    private static final byte PACKET_AUDIO_CHUNK = 0x07;

    // Размер чанка аудио при отправке клиенту
    private static final int CHUNK_SIZE = 30000;

    // Лимиты
    private static final long UPLOAD_TIMEOUT_MS = 30000;

    // Хранилище сессий загрузки
    private final Map<UUID, UploadSession> uploadSessions = new HashMap<>();

    /**
     * Per-upload state: the metadata from the start packet, the bytes gathered so far, the
     * creation time used for expiry, and the last accepted chunk number.
     */
    private static class UploadSession {
        UUID uploadId;
        UUID playerId;
        float duration;
        VoiceMessage.MessageType type;
        UUID targetId;
        String targetName;
        /**
         * Size declared by the client; the upload completes once the buffer reaches or passes it,
         * so surplus bytes in the final chunk are kept.
         */
        int totalSize;
        ByteArrayOutputStream buffer;
        /**
         * Expiry counts from session creation, not from the last chunk, so a whole upload must
         * finish within UPLOAD_TIMEOUT_MS.
         */
        long startTime;
        /**
         * Chunk numbers must strictly increase but need not be consecutive; a gap such as 0 then 5
         * is accepted without complaint.
         */
        int lastSequence;

        UploadSession(UUID uploadId, UUID playerId, float duration, VoiceMessage.MessageType type,
                      UUID targetId, String targetName, int totalSize) {
            this.uploadId = uploadId;
            this.playerId = playerId;
            this.duration = duration;
            this.type = type;
            this.targetId = targetId;
            this.targetName = targetName;
            this.totalSize = totalSize;
            // Буфер под ожидаемый размер данных (не более 7 000 000 байт)
            this.buffer = new ByteArrayOutputStream(Math.min(totalSize, VoiceMessageManager.MAX_SIZE_BYTES));
            this.startTime = System.currentTimeMillis();
            this.lastSequence = -1; // Инициализация для проверки порядка
        }

        /**
         * True once more than 30000 ms have passed; at exactly 30000 ms the session is still live.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - startTime > UPLOAD_TIMEOUT_MS;
        }
    }

    /**
     * The sweep first runs 600 ticks after construction. Between sweeps, handleUploadChunk checks
     * expiry itself, so a stale session is refused even before it is swept.
     */
    public PluginMessageHandler(WellaTo plugin) {
        this.plugin = plugin;

        // Очистка устаревших сессий каждые 30 секунд
        plugin.getServer().getScheduler().runTaskTimer(plugin,
                this::cleanupExpiredSessions, 600L, 600L); // 30 секунд
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] data) {
        // Packets on other channels are ignored. Accepted packets are capped at 30100 bytes
        // (CHUNK_SIZE plus 100), and that cap bounds the size of every upload chunk.
        if (!channel.equals(WellaTo.CHANNEL)) return;

        // Проверка размера пакета
        if (data.length > CHUNK_SIZE + 100) {
            plugin.getLogger().warning("Player " + player.getName() + " sent oversized packet");
            return;
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // An empty packet throws EOFException here, which the catch below logs.
            byte packetId = in.readByte();

            // Unknown packet ids fall through and are dropped silently.
            switch (packetId) {
                case PACKET_UPLOAD_START -> handleUploadStart(player, in);
                case PACKET_UPLOAD_CHUNK -> handleUploadChunk(player, in);
                case PACKET_REQUEST -> handleRequest(player, in);
            }

        } catch (IOException e) {
            // A truncated packet is abandoned wherever reading stopped; the client gets no error
            // packet for it.
            plugin.getLogger().warning("Error reading packet: " + e.getMessage());
        }
    }

    /**
     * Reads, in order: a 16-byte upload id, a float duration, a type byte and an int total size.
     * PRIVATE messages also carry a target UUID and a UTF name. Each check sends an error and
     * returns without creating a session, so a session exists only if all checks pass.
     */
    private void handleUploadStart(Player player, DataInputStream in) throws IOException {
        UUID uploadId = new UUID(in.readLong(), in.readLong());
        float duration = in.readFloat();
        byte typeId = in.readByte();
        int totalSize = in.readInt();

        VoiceMessage.MessageType[] types = VoiceMessage.MessageType.values();
        // The byte is signed, so negative ids are refused. With three enum constants, only ids 0
        // to 2 are accepted.
        if (typeId < 0 || typeId >= types.length) {
            sendError(player, "Invalid message type");
            return;
        }
        // A size of 0 is allowed. That session then finishes on its first chunk, because any
        // buffer size is at least 0.
        if (totalSize < 0) {
            sendError(player, "Invalid upload size");
            return;
        }

        VoiceMessage.MessageType type = types[typeId];
        UUID targetId = null;
        String targetName = null;

        if (type == VoiceMessage.MessageType.PRIVATE) {
            targetId = new UUID(in.readLong(), in.readLong());
            // The name is used as sent, for the log, storage and chat; it is not compared with the
            // online player's actual name.
            targetName = in.readUTF();

            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !target.isOnline()) {
                sendError(player, "Игрок не в сети");
                return;
            }
            if (!plugin.canReceive(target)) {
                sendError(player, "Игрок не может получать голосовые сообщения");
                return;
            }
        }

        VoiceMessageManager manager = plugin.getMessageManager();
        // The manager returns null when sending is allowed, or an error text that is forwarded to
        // the client unchanged.
        String error = manager.canSendMessage(player.getUniqueId(), duration, totalSize, type);
        if (error != null) {
            sendError(player, error);
            return;
        }

        // Upload ids are unique across all players, not per player, because the map is keyed by
        // the id alone.
        if (uploadSessions.containsKey(uploadId)) {
            sendError(player, "Duplicate upload");
            return;
        }

        // Проверка лимита одновременных загрузок на игрока
        long activeSessionsFromPlayer = uploadSessions.values().stream()
                .filter(s -> s.playerId.equals(player.getUniqueId()))
                .count();
        // The count includes expired sessions not yet swept, so a player with two stalled uploads
        // is refused until the sweep runs.
        if (activeSessionsFromPlayer >= 2) {
            sendError(player, "Too many active uploads");
            return;
        }

        // Начало загрузки
        plugin.getLogger().info("Upload started: " + uploadId + " from " + player.getName() +
                ", type: " + type + (type == VoiceMessage.MessageType.PRIVATE ? " to " + targetName : ""));

        // The session is created only here, after every check has passed.
        uploadSessions.put(uploadId, new UploadSession(
                uploadId, player.getUniqueId(), duration, type, targetId, targetName, totalSize
        ));
    }

    /**
     * Packet layout: a 16-byte upload id, an int chunk number, then raw audio bytes for the rest
     * of the packet.
     */
    private void handleUploadChunk(Player player, DataInputStream in) throws IOException {
        // Читаем данные пакета
        UUID uploadId = new UUID(in.readLong(), in.readLong());
        int sequenceNumber = in.readInt();

        // Получаем сессию
        UploadSession session = uploadSessions.get(uploadId);
        // Chunks for unknown, finished or swept uploads are dropped without an error.
        if (session == null) {
            return;
        }

        // Проверка владельца
        if (!session.playerId.equals(player.getUniqueId())) {
            // Another player's chunk for this id is ignored silently and leaves the session
            // untouched.
            return;
        }

        // Проверка таймаута
        if (session.isExpired()) {
            // The expired session is removed first, so any further chunks for it hit the null
            // check above.
            uploadSessions.remove(uploadId);
            sendError(player, "Upload timeout");
            return;
        }

        // Проверка порядка
        if (sequenceNumber <= session.lastSequence) {
            return; // Игнорируем дубликаты/out-of-order
        }
        // The number is recorded before the size check; if that check fails, the session is
        // removed anyway.
        session.lastSequence = sequenceNumber;

        // Читаем оставшиеся данные чанка
        byte[] chunkData = new byte[in.available()];
        // On a byte-array stream, available() is the count of unread bytes, so the chunk is the
        // rest of the packet. An empty chunk is accepted and only advances the sequence.
        in.readFully(chunkData);

        // Проверка общего размера
        if (session.buffer.size() + chunkData.length > VoiceMessageManager.MAX_SIZE_BYTES) {
            // The cap is MAX_SIZE_BYTES, not the declared total; bytes past totalSize are accepted
            // up to that cap.
            uploadSessions.remove(uploadId);
            sendError(player, "Upload too large");
            return;
        }

        // Записываем прочитанные данные
        session.buffer.write(chunkData);

        // Проверяем завершение
        if (session.buffer.size() >= session.totalSize) {
            // The session is removed only after storage and broadcast have run.
            finishUpload(player, session);
            uploadSessions.remove(uploadId);
        }
    }

    /**
     * The stored message receives its id from the manager; the upload id is not reused. markSent
     * follows storage, and the chat marker carries the new id.
     */
    private void finishUpload(Player player, UploadSession session) {
        VoiceMessageManager manager = plugin.getMessageManager();
        byte[] audioData = session.buffer.toByteArray();

        // Сохраняем сообщение
        UUID messageId = manager.storeMessage(
                player.getUniqueId(),
                player.getName(),
                session.targetId,
                session.targetName,
                audioData,
                session.duration,
                session.type
        );

        manager.markSent(player.getUniqueId());

        // Отправляем маркер в чат
        broadcastVoiceMessage(player, messageId, session.duration, session.type,
                session.targetId, session.targetName);

        plugin.getLogger().info("Upload finished: " + messageId);
    }

    /**
     * The packet body is just the 16-byte message id.
     */
    private void handleRequest(Player player, DataInputStream in) throws IOException {
        UUID messageId = new UUID(in.readLong(), in.readLong());
        playMessage(player, messageId);
    }

    /**
     * Отправляет игроку аудио сообщения, если оно есть и доступно ему (REQUEST и /voicemsg play)
     */
    public void playMessage(Player player, UUID messageId) {
        // A missing message and a denied one produce different error texts.
        VoiceMessageManager manager = plugin.getMessageManager();
        VoiceMessage message = manager.getMessage(messageId);

        if (message == null) {
            sendError(player, "Message not found");
            return;
        }

        if (!manager.canListen(player.getUniqueId(), message)) {
            sendError(player, "Нет доступа к этому сообщению");
            return;
        }

        sendAudio(player, message);
    }

    private void broadcastVoiceMessage(Player sender, UUID messageId, float duration,
                                       VoiceMessage.MessageType type, UUID targetId, String targetName) {

        // The single letter tags the type inside the chat marker.
        String typeChar = switch (type) {
            case GLOBAL -> "G";
            case LOCAL -> "L";
            case PRIVATE -> "P";
        };

        // Locale.US forces a decimal point, so a comma never appears inside the colon-separated
        // fields. For example, a duration of 3.46 becomes "[VM:<uuid>:3.5:<name>:G]".
        String marker = String.format(Locale.US, "[VM:%s:%.1f:%s:%s]",
                messageId, duration, sender.getName(), typeChar);

        switch (type) {
            // Every online player receives it, including the sender.
            case GLOBAL -> {
                Component message = buildMessage(sender.getName(), duration, marker, type);
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    p.sendMessage(message);
                }
            }

            // Only players in the sender's world within the radius get it; the bound is inclusive,
            // and the sender, at distance 0, is included.
            case LOCAL -> {
                Component message = buildMessage(sender.getName(), duration, marker, type);
                int radius = plugin.getLocalRadius();
                for (Player p : sender.getWorld().getPlayers()) {
                    if (p.getLocation().distance(sender.getLocation()) <= radius) {
                        p.sendMessage(message);
                    }
                }
            }

            // The sender always gets a copy. The target only gets one if still online when the
            // upload finishes, which may be later than the start check.
            case PRIVATE -> {
                Player target = Bukkit.getPlayer(targetId);

                // Отправителю
                Component senderMsg = buildPrivateMessage(sender.getName(), targetName, duration, marker, true);
                sender.sendMessage(senderMsg);

                // Получателю
                if (target != null && target.isOnline()) {
                    Component targetMsg = buildPrivateMessage(sender.getName(), targetName, duration, marker, false);
                    target.sendMessage(targetMsg);
                }
            }
        }
    }

    private Component buildMessage(String senderName, float duration, String marker,
                                   VoiceMessage.MessageType type) {
        NamedTextColor voiceColor = switch (type) {
            case GLOBAL -> NamedTextColor.GREEN;
            case LOCAL -> NamedTextColor.YELLOW;
            case PRIVATE -> NamedTextColor.LIGHT_PURPLE;
        };

        // The click command takes the text between index 4 (after "[VM:") and the next colon. A
        // UUID string holds hyphens but no colons, so that span is exactly the message id; the
        // command leads to playMessage.
        return Component.text()
                .append(Component.text(senderName).color(NamedTextColor.WHITE))
                .append(Component.text(": ").color(NamedTextColor.GRAY))
                .append(Component.text("[").color(NamedTextColor.DARK_GRAY))
                .append(Component.text("▶").color(voiceColor))
                .append(Component.text(" Voice " + String.format(Locale.US, "%.1fs", duration))
                        .color(NamedTextColor.GRAY))
                .append(Component.text("]").color(NamedTextColor.DARK_GRAY))
                .append(Component.text(" " + marker).color(NamedTextColor.DARK_GRAY))
                .hoverEvent(HoverEvent.showText(Component.text("Нажмите для воспроизведения")))
                .clickEvent(ClickEvent.runCommand("/voicemsg play " + marker.substring(4, marker.indexOf(":", 4))))
                .build();
    }

    /**
     * The same marker goes to both sides; isSender only changes the prefix and which name is
     * shown.
     */
    private Component buildPrivateMessage(String senderName, String targetName, float duration,
                                          String marker, boolean isSender) {
        String prefix = isSender
                ? "✉ Вы → " + targetName + ": "
                : "✉ " + senderName + " → Вам: ";

        return Component.text()
                .append(Component.text(prefix).color(NamedTextColor.LIGHT_PURPLE))
                .append(Component.text("[").color(NamedTextColor.DARK_GRAY))
                .append(Component.text("▶").color(NamedTextColor.LIGHT_PURPLE))
                .append(Component.text(" Voice " + String.format(Locale.US, "%.1fs", duration))
                        .color(NamedTextColor.GRAY))
                .append(Component.text("]").color(NamedTextColor.DARK_GRAY))
                .append(Component.text(" " + marker).color(NamedTextColor.DARK_GRAY))
                .hoverEvent(HoverEvent.showText(Component.text("Личное голосовое сообщение")))
                .clickEvent(ClickEvent.runCommand("/voicemsg play " + marker.substring(4, marker.indexOf(":", 4))))
                .build();
    }

    /**
     * Sends a start packet with id, duration, sender name and total size, then chunks of at most
     * 30000 bytes numbered from 0. For 70000 bytes, three chunks of 30000, 30000 and 10000 go out,
     * numbered 0, 1 and 2. Empty audio sends only the start packet.
     */
    private void sendAudio(Player player, VoiceMessage message) {
        byte[] audioData = message.audioData();
        int totalSize = audioData.length;

        try {
            // Отправляем AUDIO_START
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeByte(PACKET_AUDIO_START);
            out.writeLong(message.messageId().getMostSignificantBits());
            out.writeLong(message.messageId().getLeastSignificantBits());
            out.writeFloat(message.duration());
            out.writeUTF(message.senderName());
            out.writeInt(totalSize);

            // The start packet goes first so the client knows the total size before any chunk
            // arrives.
            player.sendPluginMessage(plugin, WellaTo.CHANNEL, baos.toByteArray());

            // Отправляем чанки аудио
            int offset = 0;
            int sequenceNumber = 0;

            while (offset < totalSize) {
                // A full chunk packet is 1 + 16 + 4 + 30000 = 30021 bytes.
                int length = Math.min(CHUNK_SIZE, totalSize - offset);

                baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);

                out.writeByte(PACKET_AUDIO_CHUNK);
                out.writeLong(message.messageId().getMostSignificantBits());
                out.writeLong(message.messageId().getLeastSignificantBits());
                out.writeInt(sequenceNumber);
                // Пишем данные напрямую без промежуточных массивов
                out.write(audioData, offset, length);

                player.sendPluginMessage(plugin, WellaTo.CHANNEL, baos.toByteArray());

                offset += length;
                sequenceNumber++;
            }

        } catch (IOException e) {
            plugin.getLogger().warning("Error sending audio: " + e.getMessage());
        }
    }

    /**
     * The payload is the id byte, then writeUTF's 2-byte length followed by modified UTF-8 text.
     */
    private void sendError(Player player, String error) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            out.writeByte(PACKET_ERROR);
            out.writeUTF(error);

            player.sendPluginMessage(plugin, WellaTo.CHANNEL, baos.toByteArray());
        } catch (IOException e) {
            // A write failure only prints a stack trace, and the client receives nothing.
            e.printStackTrace();
        }
    }

    /**
     * Called by the repeating task from the constructor; it removes every session for which
     * isExpired is true.
     */
    private void cleanupExpiredSessions() {
        uploadSessions.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
}
