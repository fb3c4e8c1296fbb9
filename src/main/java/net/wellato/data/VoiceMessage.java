package net.wellato.data;

import java.util.UUID;

/**
 * Представляет голосовое сообщение
 */
public record VoiceMessage(
    UUID messageId,
    UUID senderId,
    String senderName,
    UUID targetId,      // Только для приватных
    String targetName,
    byte[] audioData,
    float duration,
    MessageType type,
    long timestamp
) {
    /**
     * Each type is checked against its own send permission before storing.
     */
    public enum MessageType {
        /**
         * Only PRIVATE limits who may listen. GLOBAL and LOCAL are open to anyone with the receive
         * permission.
         */
        GLOBAL,   // Всем игрокам на сервере
        LOCAL,    // В радиусе
        PRIVATE   // Конкретному игроку
    }
}
