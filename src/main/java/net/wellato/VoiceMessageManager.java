/*
 * Validates, stores and hands out recorded voice messages, keeping per-player cooldown and
 * per-minute counters in concurrent maps keyed by player UUID. A send is meant to be checked with
 * canSendMessage and then stored with storeMessage, which returns the random ID used for later
 * lookups; markSent records the cooldown start as a separate call. Limits that can change at
 * runtime (cooldown, messages per minute, per-player max duration, permissions) are read from the
 * plugin on every call, while size, minimum duration, spam window, stored count and lifetime are
 * fixed constants. Stored messages expire after ten minutes and are pruned lazily on lookup and
 * when the store grows past its cap.
 */
package net.wellato;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.wellato.data.VoiceMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Управляет голосовыми сообщениями сервера
 */
public class VoiceMessageManager {
    
    private final WellaTo plugin;
    /**
     * Message store keyed by message ID; entries leave only through expiry in getMessage or
     * through cleanupOldMessages.
     */
    private final Map<UUID, VoiceMessage> messages = new ConcurrentHashMap<>();
    /**
     * Epoch millis of each player's last markSent; canSend and getCooldownRemaining measure
     * elapsed time from it.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Messages counted in the player's current spam window, paired with that window's start in
     * recentMessageReset; both maps are rewritten together whenever a window expires.
     */
    private final Map<UUID, Integer> recentMessageCount = new ConcurrentHashMap<>();
    private final Map<UUID, Long> recentMessageReset = new ConcurrentHashMap<>();
    
    // Лимиты
    public static final int MAX_SIZE_BYTES = 7_000_000; // 7 МБ
    public static final float MIN_DURATION_SECONDS = 0.5f;
    public static final long SPAM_PERIOD_MS = 60_000; // 1 минута
    public static final int MAX_STORED_MESSAGES = 200;
    /**
     * Ages are compared strictly against this, so a message exactly 600000 ms old is still kept.
     */
    public static final long MESSAGE_LIFETIME_MS = 10 * 60_000; // 10 минут
    
    public VoiceMessageManager(WellaTo plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Проверяет, может ли игрок отправить сообщение
     */
    public String canSendMessage(UUID playerId, float duration, int dataSize, VoiceMessage.MessageType type) {
        // Returns null when every check passes, otherwise the first failing reason as
        // player-facing text; checks run as permission, cooldown, minimum duration, maximum
        // duration, size, spam, so an offline player fails before anything else is looked at.
        Player player = Bukkit.getPlayer(playerId);
        
        if (player == null) {
            return "Игрок не найден";
        }
        
        // Проверка прав на тип сообщения
        switch (type) {
            case GLOBAL:
                if (!plugin.canSendGlobal(player)) {
                    return "Нет прав на отправку глобальных сообщений";
                }
                break;
            case LOCAL:
                if (!plugin.canSendLocal(player)) {
                    return "Нет прав на отправку локальных сообщений";
                }
                break;
            case PRIVATE:
                if (!plugin.canSendPrivate(player)) {
                    return "Нет прав на отправку личных сообщений";
                }
                break;
        }
        
        // Проверка кулдауна
        if (!plugin.bypassCooldown(player)) {
            // Remaining time is floored to whole seconds by the integer division, so 2500 ms left
            // is shown as 2.
            if (!canSend(playerId)) {
                long remaining = getCooldownRemaining(playerId);
                return "Подождите " + (remaining / 1000) + " сек.";
            }
        }
        
        // Проверка длительности
        if (duration < MIN_DURATION_SECONDS) {
            return "Сообщение слишком короткое";
        }
        
        // Проверка лимита длительности для игрока
        float playerMaxDuration = plugin.getMaxDurationForPlayer(player);
        // One second of slack above the player's limit: with a 60-second limit, 60.8 passes and
        // 61.2 is rejected; the reply shows the limit truncated to an int.
        if (duration > playerMaxDuration + 1) {
            return "Сообщение слишком длинное (макс. " + (int)playerMaxDuration + " сек.)";
        }
        
        // Проверка размера
        if (dataSize > MAX_SIZE_BYTES) {
            return "Файл слишком большой";
        }
        
        // Проверка спама
        if (isSpamming(playerId)) {
            return "Слишком много сообщений";
        }
        
        return null; // Всё OK
    }
    
    /**
     * Перегрузка с типом GLOBAL по умолчанию
     */
    public String canSendMessage(UUID playerId, float duration, int dataSize) {
        // Delegates with GLOBAL, so the global-send permission is the one checked.
        return canSendMessage(playerId, duration, dataSize, VoiceMessage.MessageType.GLOBAL);
    }
    
    /**
     * Сохраняет сообщение и возвращает ID
     */
    public UUID storeMessage(UUID senderId, String senderName, 
                            UUID targetId, String targetName,
                            byte[] audioData, float duration, 
                            VoiceMessage.MessageType type) {
        
        // The timestamp taken here at storage starts the message's lifetime.
        UUID messageId = UUID.randomUUID();
        
        VoiceMessage message = new VoiceMessage(
            messageId,
            senderId, senderName,
            targetId, targetName,
            audioData, duration, type,
            System.currentTimeMillis()
        );
        
        messages.put(messageId, message);
        // Counting happens at storage, not in canSendMessage, so a check that is never followed by
        // a store does not count toward the spam limit.
        incrementMessageCount(senderId);
        
        // Очищаем старые сообщения если их слишком много
        if (messages.size() > MAX_STORED_MESSAGES) {
            cleanupOldMessages();
        }
        
        return messageId;
    }
    
    /**
     * Получает сообщение по ID
     */
    public VoiceMessage getMessage(UUID messageId) {
        // Expiry is enforced lazily: an entry older than the lifetime is removed on its first
        // lookup and reported as null, the same as an unknown ID.
        VoiceMessage message = messages.get(messageId);
        if (message != null) {
            // Проверяем не устарело ли сообщение
            long age = System.currentTimeMillis() - message.timestamp();
            if (age > MESSAGE_LIFETIME_MS) {
                messages.remove(messageId);
                return null;
            }
        }
        return message;
    }
    
    /**
     * Проверяет, может ли игрок прослушать сообщение
     */
    public boolean canListen(UUID playerId, VoiceMessage message) {
        // An offline listener is refused before any permission check.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return false;
        
        // Проверка прав получения
        if (!plugin.canReceive(player)) {
            return false;
        }
        
        // Для приватных сообщений - только отправитель или получатель
        if (message.type() == VoiceMessage.MessageType.PRIVATE) {
            return playerId.equals(message.senderId()) || 
                   playerId.equals(message.targetId());
        }
        
        // Для глобальных и локальных - любой, кто подключен
        return true;
    }
    
    /**
     * Проверяет, может ли игрок отправить сообщение (кулдаун)
     */
    public boolean canSend(UUID playerId) {
        // No record means the player was never marked, so sending is allowed; elapsed time equal
        // to the configured cooldown already passes.
        Long lastSend = cooldowns.get(playerId);
        if (lastSend == null) return true;
        
        long elapsed = System.currentTimeMillis() - lastSend;
        return elapsed >= plugin.getCooldownMs();
    }
    
    /**
     * Отмечает, что игрок отправил сообщение
     */
    public void markSent(UUID playerId) {
        cooldowns.put(playerId, System.currentTimeMillis());
    }
    
    /**
     * Возвращает оставшийся кулдаун
     */
    public long getCooldownRemaining(UUID playerId) {
        Long lastSend = cooldowns.get(playerId);
        if (lastSend == null) return 0;
        
        long elapsed = System.currentTimeMillis() - lastSend;
        // Clamped at zero so an expired cooldown reports 0, not a negative value.
        long remaining = plugin.getCooldownMs() - elapsed;
        return Math.max(0, remaining);
    }
    
    /**
     * Проверяет спам
     */
    private boolean isSpamming(UUID playerId) {
        long now = System.currentTimeMillis();
        Long resetTime = recentMessageReset.get(playerId);
        
        // The window opens on the first check or increment; once more than 60000 ms have passed
        // since its start, the count is reset to zero and the player is not spamming.
        if (resetTime == null || now - resetTime > SPAM_PERIOD_MS) {
            // Сброс счетчика
            recentMessageCount.put(playerId, 0);
            recentMessageReset.put(playerId, now);
            return false;
        }
        
        Integer count = recentMessageCount.getOrDefault(playerId, 0);
        // With a configured maximum of 10, the tenth stored message in a window brings the count
        // to 10, so the next check fails until the window expires.
        return count >= plugin.getMaxMessagesPerMinute();
    }
    
    /**
     * Увеличивает счетчик сообщений
     */
    private void incrementMessageCount(UUID playerId) {
        long now = System.currentTimeMillis();
        Long resetTime = recentMessageReset.get(playerId);
        
        // A missing or expired window restarts at one; otherwise merge adds one to the existing
        // count for that key.
        if (resetTime == null || now - resetTime > SPAM_PERIOD_MS) {
            recentMessageCount.put(playerId, 1);
            recentMessageReset.put(playerId, now);
        } else {
            recentMessageCount.merge(playerId, 1, Integer::sum);
        }
    }
    
    /**
     * Получает отладочную информацию
     */
    public String getDebugInfo() {
        return "Messages: " + messages.size() + 
               ", IDs: " + messages.keySet();
    }
    
    /**
     * Очищает старые сообщения
     */
    private void cleanupOldMessages() {
        long now = System.currentTimeMillis();
        // First pass drops every expired message; the second sorts what is left by timestamp and
        // removes the oldest surplus, e.g. 203 fresh messages lose their 3 oldest, and a store
        // already at 200 or below gets a limit of 0 and loses nothing.
        messages.entrySet().removeIf(entry -> 
            now - entry.getValue().timestamp() > MESSAGE_LIFETIME_MS
        );
        // Если свежих всё ещё больше лимита, удаляем самые старые
        messages.values().stream()
            .sorted(Comparator.comparingLong(VoiceMessage::timestamp))
            .limit(Math.max(0, messages.size() - MAX_STORED_MESSAGES))
            .forEach(old -> messages.remove(old.messageId()));
    }
}
