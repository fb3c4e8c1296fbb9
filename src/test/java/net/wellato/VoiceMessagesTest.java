/*
 * Runs the voice-message plug-in end to end by starting it in the console host and reading back
 * what the host prints. JUnit builds a new test instance, a new temporary directory and a freshly
 * enabled host for each test. The helpers encode packets as base64 and send them as a player: an
 * upload is a start packet (id 1) followed by chunk packets (id 5), and a request (id 2) asks for
 * a stored message. The printed lines are then parsed into chat recipients, decoded outgoing
 * packets and error reasons (packet 0x04). run() clears the captured output first, so each helper
 * sees only the lines its own commands printed.
 */
package net.wellato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import consolehost.ConsoleHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the console host, which loads it from plugin.yml as a server does, and talks
 * to it in the host's console lines.
 */
class VoiceMessagesTest {

    /**
     * Trailing words for a join line that let the player pass every send, receive and cooldown
     * check. It holds no duration permission, so the default duration limit still applies.
     */
    private static final String ALL_SEND = "voicemessages.send.global voicemessages.send.local "
            + "voicemessages.send.private voicemessages.receive voicemessages.bypass.cooldown";

    /**
     * Each test gets its own empty directory, and the plug-in's folder plugins/VoiceMessages is
     * created under it, so a config.yml edited in one test never reaches another.
     */
    @TempDir
    Path dir;
    /**
     * Holds everything the host prints. The stream is opened with autoflush and UTF-8, so the
     * Russian replies decode intact in run().
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleHost host;

    /**
     * The first test also calls this directly after stop(), which starts a second host on the same
     * directory so that it reads the edited config.
     */
    @BeforeEach
    void enable() throws Exception {
        host = new ConsoleHost(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        host.start();
    }

    /** Runs console lines and returns what the host printed for them. */
    private List<String> run(String... lines) {
        // Clearing first keeps earlier output out of the result. Lines that enable() printed stay
        // in the buffer until the first run(), which is why the first test can read them directly.
        output.reset();
        for (String line : lines) {
            host.handle(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        // "".split("\n") gives one empty string, so no output is turned into an empty list
        // instead.
        return printed.isEmpty() ? List.of() : List.of(printed.split("\n"));
    }

    private UUID join(String line) {
        String printed = run("join " + line).get(0);
        // The host prints "<name> joined as <uuid>", so the id is the last space-separated word.
        return UUID.fromString(printed.substring(printed.lastIndexOf(' ') + 1));
    }

    /** A packet in the channel's layout: id, a uuid, then the fields in order. */
    private static String packet(int packetId, UUID id, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: one byte for the packet id, then the uuid as two big-endian longs, 17 bytes in
        // all.
        out.writeByte(packetId);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        // The boxed type of each field picks its encoding: Float and Integer take 4 bytes, Byte
        // takes 1, a UUID takes 16, and a String is written by writeUTF with a 2-byte length
        // prefix.
        for (Object field : fields) {
            if (field instanceof Float value) {
                out.writeFloat(value);
            } else if (field instanceof Byte value) {
                out.writeByte(value);
            } else if (field instanceof Integer value) {
                out.writeInt(value);
            } else if (field instanceof UUID value) {
                out.writeLong(value.getMostSignificantBits());
                out.writeLong(value.getLeastSignificantBits());
            } else if (field instanceof String value) {
                out.writeUTF(value);
            } else {
                // Any other field must be a byte[]. It is written raw with no length prefix, so a
                // chunk's data runs to the end of the packet.
                out.write((byte[]) field);
            }
        }
        // Base64 keeps the whole packet as one word, which matters because the host splits each
        // line on whitespace.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private List<String> start(String player, UUID uploadId, float duration, int type, int size,
                               Object... target) throws IOException {
        // Start fields in order: duration (float), type (one byte), total size (int), then any
        // target fields. In these tests types 0, 1 and 2 produce the G, L and P markers, and a
        // private upload adds the target's uuid and name.
        List<Object> fields = new ArrayList<>(List.of(duration, (byte) type, size));
        fields.addAll(List.of(target));
        return run("send " + player + " " + packet(1, uploadId, fields.toArray()));
    }

    /** Uploads the audio in chunks of 25000 bytes and returns everything printed. */
    private List<String> upload(String player, float duration, int type, byte[] audio, Object... target)
            throws IOException {
        // A new id on every call means repeated uploads never trip "Duplicate upload".
        UUID uploadId = UUID.randomUUID();
        List<String> printed = new ArrayList<>(start(player, uploadId, duration, type, audio.length, target));
        // Example: 70000 bytes are sent as sequences 0, 1 and 2 at offsets 0, 25000 and 50000, and
        // the last chunk holds 20000 bytes. Empty audio sends the start packet only.
        for (int offset = 0, sequence = 0; offset < audio.length; offset += 25000, sequence++) {
            byte[] chunk = Arrays.copyOfRange(audio, offset, Math.min(audio.length, offset + 25000));
            printed.addAll(run("send " + player + " " + packet(5, uploadId, sequence, chunk)));
        }
        return printed;
    }

    private static UUID finishedId(List<String> printed) {
        // If no upload finished, orElseThrow throws NoSuchElementException and the test fails.
        String line = printed.stream().filter(l -> l.contains("Upload finished: ")).findFirst().orElseThrow();
        return UUID.fromString(line.substring(line.indexOf(": ") + 2));
    }

    private static List<String> chatRecipients(List<String> printed) {
        return printed.stream().filter(l -> l.startsWith("[chat -> "))
                .map(l -> l.substring(9, l.indexOf(']'))).toList();
    }

    private static String chatTo(String player, List<String> printed) {
        return printed.stream().filter(l -> l.startsWith("[chat -> " + player + "] ")).findFirst().orElseThrow();
    }

    /** The packets that the plug-in sent to one player. */
    private static List<DataInputStream> packetsTo(String player, List<String> printed) {
        // The form in which the host prints a plug-in message sent to a player on the plug-in's
        // channel.
        String prefix = "[voicemessages:main -> " + player + "] ";
        return printed.stream().filter(l -> l.startsWith(prefix))
                .map(l -> new DataInputStream(new ByteArrayInputStream(
                        Base64.getDecoder().decode(l.substring(prefix.length())))))
                .toList();
    }

    private static List<String> errorsTo(String player, List<String> printed) throws IOException {
        List<String> errors = new ArrayList<>();
        for (DataInputStream in : packetsTo(player, printed)) {
            // Every packet sent to the player must be an error (0x04), or the assertion fails. An
            // empty result means nothing at all was sent to that player.
            assertEquals(0x04, in.readByte());
            errors.add(in.readUTF());
        }
        return errors;
    }

    private List<String> request(String player, UUID messageId) throws IOException {
        // A request carries only the message uuid after the id byte.
        return run("send " + player + " " + packet(2, messageId));
    }

    @Test
    void enableWritesAndReadsConfigAndRegistersChannelUntilDisable() throws Exception {
        // Not cleared yet by run(), so this still holds everything printed while enabling.
        String enabled = output.toString(StandardCharsets.UTF_8);
        assertTrue(enabled.contains("[INFO] [VoiceMessages] VoiceMessages plugin enabled!"));
        assertTrue(enabled.contains("Local radius: 100 blocks"));
        Path config = dir.resolve("plugins/VoiceMessages/config.yml");
        // The plug-in writes its default config on enable.
        assertTrue(Files.readString(config).contains("local-radius: 100"));

        join("Alice world 0 64 0 voicemessages.receive");
        assertEquals(List.of("Message not found"), errorsTo("Alice", request("Alice", UUID.randomUUID())));

        output.reset();
        host.stop();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("VoiceMessages plugin disabled!"));
        // After disable, a request prints nothing at all.
        assertEquals(List.of(), request("Alice", UUID.randomUUID()));

        Files.writeString(config, Files.readString(config).replace("local-radius: 100", "local-radius: 5"));
        // The new host's enable output is added to the existing buffer without clearing it, so the
        // check looks for the new radius line anywhere in it.
        enable();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Local radius: 5 blocks"));
    }

    @Test
    void globalUploadIsAnnouncedToEveryOnlinePlayer() throws Exception {
        // Bob is in another world 5000 blocks away and Carol has no permissions, yet all three are
        // expected to get the announcement.
        join("Alice world 0 64 0 " + ALL_SEND);
        join("Bob nether 5000 64 0 voicemessages.receive");
        join("Carol world 10 64 10");
        List<String> printed = upload("Alice", 3.5f, 0, new byte[40000]);
        UUID messageId = finishedId(printed);

        assertEquals(List.of("Alice", "Bob", "Carol"), chatRecipients(printed));
        String chat = chatTo("Bob", printed);
        // Marker layout: [VM:id:duration:sender:type]. The float 3.5 prints as "3.5".
        assertTrue(chat.contains("[VM:" + messageId + ":3.5:Alice:G]"));
        assertTrue(chat.contains("\"command\":\"/voicemsg play " + messageId + "\""));
        assertTrue(chat.contains("Нажмите для воспроизведения"));

        Path config = dir.resolve("plugins/VoiceMessages/config.yml");
        // Raising the per-minute limit and reloading lets Alice finish 200 more uploads. With the
        // default, the cooldown test expects the eleventh upload in a minute to be refused even
        // with bypass.cooldown.
        Files.writeString(config, Files.readString(config).replace("minute: 10", "minute: 300"));
        run("cmd console voicemsg reload");
        for (int i = 0; i < 200; i++) {
            messageId = finishedId(upload("Alice", 3.5f, 0, new byte[10]));
        }
        String debug = run("cmd console voicemsg debug").get(0);
        // 201 uploads finish (the first of 40000 bytes plus 200 more), yet the test expects a
        // count of 200 that still lists the newest id.
        assertTrue(debug.contains("Messages: 200,") && debug.contains(messageId.toString()));
    }

    @Test
    void localUploadReachesOnlyPlayersInTheSendersWorldWithinRadius() throws Exception {
        join("Alice world 0 64 0 " + ALL_SEND);
        // Bob at (60, 64, 60) is about 84.9 blocks from Alice, inside the radius of 100. Carol is
        // 150 away, and Dave is in another world.
        join("Bob world 60 64 60");
        join("Carol world 150 64 0");
        join("Dave nether 0 64 0");
        List<String> printed = upload("Alice", 2f, 1, new byte[10]);

        assertEquals(List.of("Alice", "Bob"), chatRecipients(printed));
        // Bob has no receive permission and is still expected to get the local announcement. 2f
        // prints as "2.0".
        assertTrue(chatTo("Bob", printed).contains(":2.0:Alice:L]"));
    }

    @Test
    void privateUploadGoesToSenderAndTargetAndOnlyTheyMayListen() throws Exception {
        join("Alice world 0 64 0 " + ALL_SEND);
        UUID bob = join("Bob world 0 64 0 voicemessages.receive");
        join("Carol world 0 64 0 voicemessages.receive");
        // The target fields follow the size: Bob's uuid, then his name.
        List<String> printed = upload("Alice", 2f, 2, new byte[] {1, 2, 3, 4}, bob, "Bob");
        UUID messageId = finishedId(printed);

        assertEquals(List.of("Alice", "Bob"), chatRecipients(printed));
        assertTrue(chatTo("Alice", printed).contains("✉ Вы → Bob: "));
        assertTrue(chatTo("Bob", printed).contains("✉ Alice → Вам: "));
        assertTrue(chatTo("Bob", printed).contains("[VM:" + messageId + ":2.0:Alice:P]"));

        // Carol is in the same world with receive permission but is refused, while Bob gets a
        // stream start (0x06).
        assertEquals(List.of("Нет доступа к этому сообщению"), errorsTo("Carol", request("Carol", messageId)));
        assertEquals(0x06, packetsTo("Bob", request("Bob", messageId)).get(0).readByte());
    }

    @Test
    void requestStreamsTheExactAudioInChunksToListenersOnly() throws Exception {
        join("Alice world 0 64 0 " + ALL_SEND);
        join("Bob world 0 64 0 voicemessages.receive");
        join("Eve world 0 64 0");
        byte[] audio = new byte[70000];
        for (int i = 0; i < audio.length; i++) {
            // Values run from 0 to 250 and repeat every 251 bytes, so a dropped or misplaced chunk
            // changes the compared array.
            audio[i] = (byte) (i % 251);
        }
        UUID messageId = finishedId(upload("Alice", 5f, 0, audio));

        List<DataInputStream> packets = packetsTo("Bob", request("Bob", messageId));
        // One start packet plus three chunks. With at most 30000 bytes per chunk, 70000 bytes need
        // at least three.
        assertEquals(4, packets.size());
        DataInputStream startPacket = packets.get(0);
        assertEquals(0x06, startPacket.readByte());
        assertEquals(messageId, new UUID(startPacket.readLong(), startPacket.readLong()));
        assertEquals(5f, startPacket.readFloat());
        // Start layout: 0x06, the uuid, the duration, the sender's name, then the total length.
        assertEquals("Alice", startPacket.readUTF());
        assertEquals(audio.length, startPacket.readInt());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int sequence = 0; sequence < 3; sequence++) {
            DataInputStream chunk = packets.get(sequence + 1);
            assertEquals(0x07, chunk.readByte());
            assertEquals(messageId, new UUID(chunk.readLong(), chunk.readLong()));
            // Chunk layout: 0x07, the uuid, the sequence number, then raw data to the end of the
            // packet.
            assertEquals(sequence, chunk.readInt());
            byte[] data = chunk.readAllBytes();
            assertTrue(data.length <= 30000);
            received.write(data);
        }
        assertArrayEquals(audio, received.toByteArray());

        assertEquals(List.of("Message not found"), errorsTo("Bob", request("Bob", UUID.randomUUID())));
        // Eve is in the same world but lacks receive permission, so she is refused.
        assertEquals(List.of("Нет доступа к этому сообщению"), errorsTo("Eve", request("Eve", messageId)));
    }

    @Test
    void uploadStartIsRefusedWithTheReason() throws Exception {
        join("Alice world 0 64 0 voicemessages.send.global voicemessages.send.private voicemessages.receive");
        UUID bob = join("Bob world 0 64 0");
        // The same id is reused across the refused starts. The later success with it shows that a
        // refusal does not register the id.
        UUID used = UUID.randomUUID();

        assertEquals(List.of("Invalid message type"), errorsTo("Alice", start("Alice", used, 2f, 3, 10)));
        // Type 0 is valid here, so only the negative size can cause the refusal.
        assertEquals(List.of("Invalid upload size"), errorsTo("Alice", start("Alice", used, 2f, 0, -1)));
        assertEquals(List.of("Игрок не в сети"),
                errorsTo("Alice", start("Alice", used, 2f, 2, 10, UUID.randomUUID(), "Nobody")));
        assertEquals(List.of("Игрок не может получать голосовые сообщения"),
                errorsTo("Alice", start("Alice", used, 2f, 2, 10, bob, "Bob")));
        assertEquals(List.of("Нет прав на отправку локальных сообщений"),
                errorsTo("Alice", start("Alice", used, 2f, 1, 10)));
        assertEquals(List.of("Сообщение слишком короткое"), errorsTo("Alice", start("Alice", used, 0.4f, 0, 10)));
        // One byte over the 7,000,000 that the large upload test starts with.
        assertEquals(List.of("Файл слишком большой"), errorsTo("Alice", start("Alice", used, 2f, 0, 7_000_001)));

        assertEquals(List.of(), errorsTo("Alice", start("Alice", used, 2f, 0, 10)));
        assertEquals(List.of("Duplicate upload"), errorsTo("Alice", start("Alice", used, 2f, 0, 10)));
        assertEquals(List.of(), errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
        // The starts from the two previous lines are still active, so a third concurrent upload is
        // refused.
        assertEquals(List.of("Too many active uploads"),
                errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
    }

    @Test
    void durationLimitComesFromTiersBypassOrConfig() throws Exception {
        join("Alice world 0 64 0 voicemessages.send.global");
        join("Bob world 0 64 0 voicemessages.send.global voicemessages.duration.15 voicemessages.duration.90");
        join("Carol world 0 64 0 voicemessages.send.global voicemessages.duration.15 voicemessages.bypass.duration");

        assertEquals(List.of(), errorsTo("Alice", start("Alice", UUID.randomUUID(), 61f, 0, 10)));
        assertEquals(List.of("Сообщение слишком длинное (макс. 60 сек.)"),
                errorsTo("Alice", start("Alice", UUID.randomUUID(), 61.5f, 0, 10)));
        assertEquals(List.of("Сообщение слишком длинное (макс. 90 сек.)"),
                errorsTo("Bob", start("Bob", UUID.randomUUID(), 91.5f, 0, 10)));
        assertEquals(List.of(), errorsTo("Carol", start("Carol", UUID.randomUUID(), 300.5f, 0, 10)));
        assertEquals(List.of("Сообщение слишком длинное (макс. 300 сек.)"),
                errorsTo("Carol", start("Carol", UUID.randomUUID(), 301.5f, 0, 10)));
    }

    @Test
    void cooldownFollowsACompletedUploadAndTheMinuteAllowsTenMessages() throws Exception {
        join("Alice world 0 64 0 voicemessages.send.global");
        join("Bob world 0 64 0 voicemessages.send.global voicemessages.bypass.cooldown");

        // This start is never finished, and the upload on the next line is still accepted, so only
        // a completed upload starts the cooldown.
        assertEquals(List.of(), errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
        assertEquals(List.of(), errorsTo("Alice", upload("Alice", 2f, 0, new byte[10])));
        List<String> refused = errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10));
        // The wait shown must be 0 to 3 seconds. The refused list is the failure message.
        assertTrue(refused.get(0).matches("Подождите [0-3] сек\\."), refused.toString());

        for (int i = 0; i < 10; i++) {
            assertEquals(List.of(), errorsTo("Bob", upload("Bob", 2f, 0, new byte[10])));
        }
        // Bob bypasses the cooldown, but the eleventh upload within the minute is still refused.
        assertEquals(List.of("Слишком много сообщений"), errorsTo("Bob", upload("Bob", 2f, 0, new byte[10])));
    }

    @Test
    void chunksKeepTheirOwnerOrderAndSizeLimit() throws Exception {
        join("Alice world 0 64 0 " + ALL_SEND);
        join("Mallory world 0 64 0 " + ALL_SEND);
        UUID uploadId = UUID.randomUUID();
        start("Alice", uploadId, 2f, 0, 4);
        // A chunk from a player who does not own the upload prints nothing, and its bytes never
        // appear in the result.
        assertEquals(List.of(), run("send Mallory " + packet(5, uploadId, 0, new byte[] {9, 9, 9, 9})));
        run("send Alice " + packet(5, uploadId, 1, new byte[] {1, 2}));
        // A repeated sequence number is expected to be dropped. The final data is 1, 2, 3, 4, not
        // 7, 7.
        run("send Alice " + packet(5, uploadId, 1, new byte[] {7, 7}));
        UUID messageId = finishedId(run("send Alice " + packet(5, uploadId, 2, new byte[] {3, 4})));
        DataInputStream chunk = packetsTo("Alice", request("Alice", messageId)).get(1);
        // 21 bytes = 1 id byte + 16 uuid bytes + 4 sequence bytes. Index 1 is the first chunk
        // after the start packet.
        chunk.skipNBytes(21);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, chunk.readAllBytes());

        UUID largeId = UUID.randomUUID();
        start("Mallory", largeId, 2f, 0, 7_000_000);
        List<String> printed = new ArrayList<>();
        // 233 chunks of 30000 bytes make 6,990,000, below the declared 7,000,000. The 234th
        // reaches 7,020,000, which yields exactly one "Upload too large".
        for (int sequence = 0; sequence < 234; sequence++) {
            printed.addAll(run("send Mallory " + packet(5, largeId, sequence, new byte[30000])));
        }
        assertEquals(List.of("Upload too large"), errorsTo("Mallory", printed));
        // 30100 bytes of data make a 30121-byte packet. 30021-byte packets were accepted above,
        // and this one is reported as oversized in the host's output.
        assertTrue(run("send Mallory " + packet(5, largeId, 0, new byte[30100])).get(0)
                .contains("Player Mallory sent oversized packet"));
    }

    @Test
    void expiredUploadsTimeOutAndTheCleanupEvery600TicksRemovesThem() throws Exception {
        join("Alice world 0 64 0 voicemessages.send.global");
        UUID first = UUID.randomUUID();
        start("Alice", first, 2f, 0, 10);
        start("Alice", UUID.randomUUID(), 2f, 0, 10);
        // Both starts are left past the upload timeout that the test expects, about 30 seconds.
        Thread.sleep(30_100);

        assertEquals(List.of("Upload timeout"), errorsTo("Alice", run("send Alice " + packet(5, first, 0, new byte[10]))));
        // The chunk for the expired first upload frees its slot. The expired second upload still
        // counts, so this start fills the limit of two.
        assertEquals(List.of(), errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
        // The stub scheduler runs tasks only when tick() is called, so the cleanup is timed in
        // ticks. After 599 ticks it has not run yet.
        for (int tick = 1; tick < 600; tick++) {
            host.getServer().getScheduler().tick();
        }
        assertEquals(List.of("Too many active uploads"),
                errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
        // The 600th tick runs the cleanup, which removes the expired second upload and frees a
        // slot.
        host.getServer().getScheduler().tick();
        assertEquals(List.of(), errorsTo("Alice", start("Alice", UUID.randomUUID(), 2f, 0, 10)));
    }

    @Test
    void voicemsgCommandPlaysLikeRequestAndLetsOnlyAdminsReloadAndDebug() throws Exception {
        join("Alice world 0 64 0 " + ALL_SEND);
        join("Bob world 150 64 0 voicemessages.receive");
        UUID messageId = finishedId(upload("Alice", 2f, 0, new byte[] {5, 6, 7}));

        // Both calls clear the output first, so the two outputs can be compared line for line.
        assertEquals(request("Bob", messageId), run("cmd Bob voicemsg play " + messageId));
        assertTrue(run("cmd Bob voicemsg play not-a-uuid").get(0).contains("/voicemsg play <id> | reload | debug"));
        // The host's console has every permission, yet play is refused because the sender is not a
        // player.
        assertTrue(run("cmd console voicemsg play " + messageId).get(0).contains("Только игроки"));
        assertTrue(run("cmd Bob voicemsg debug").get(0).contains("Нет прав"));
        assertTrue(run("cmd console voicemsg debug").get(0).contains(messageId.toString()));

        Path config = dir.resolve("plugins/VoiceMessages/config.yml");
        Files.writeString(config, Files.readString(config).replace("local-radius: 100", "local-radius: 200"));
        assertTrue(run("cmd console voicemsg reload").get(0).contains("Конфигурация перезагружена"));
        // Bob is 150 blocks away. After the radius is raised to 200 he is inside it, unlike the
        // default of 100 in the local test.
        assertEquals(List.of("Alice", "Bob"), chatRecipients(upload("Alice", 2f, 1, new byte[10])));
    }
}
