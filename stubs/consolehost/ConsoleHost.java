// Stand-in for the game server: a console host that loads the plug-in as a server would, for trying
// and testing it without one. One line a command:
//   join <name> <world> <x> <y> <z> [permission ...]
//   quit <name>
//   send <name> <base64>     the bytes arrive from that player on voicemessages:main
//   cmd <name|console> <command> [args ...]   runs a plugin.yml command as that sender
//   stop
package consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleHost {

    private static final String CHANNEL = "voicemessages:main";
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final File workingDirectory;
    private final Server server;
    private final Map<String, World> worlds = new HashMap<>();
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands;

    /** The console runs commands with every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            server.print("[chat -> console] " + GsonComponentSerializer.gson().serialize(message));
        }
    };

    public ConsoleHost(File workingDirectory, PrintStream out) {
        this.workingDirectory = workingDirectory;
        this.server = new Server(out);
        Bukkit.setServer(server);
    }

    /** Reads plugin.yml from the classpath, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new File(workingDirectory, "plugins/" + name), name);
        // onLoad is never called here; a Bukkit server calls it before onEnable.
        plugin.onEnable();
    }

    public void stop() {
        // Only onDisable runs here. A Bukkit server also cancels the plug-in's tasks and
        // unregisters its channels and listeners.
        plugin.onDisable();
    }

    public Server getServer() {
        return server;
    }

    /** Carries out one console line other than stop. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                World world = worlds.computeIfAbsent(words[2], worldName -> new World(server));
                Location location = new Location(Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]));
                Set<String> permissions = Set.copyOf(Arrays.asList(words).subList(6, words.length));
                server.getOnlinePlayers().add(new Player(server, words[1], id, world, location, permissions));
                server.print(words[1] + " joined as " + id);
            }
            case "quit" -> server.getOnlinePlayers().remove(player(words[1]));
            case "send" -> server.getMessenger().dispatchIncomingMessage(player(words[1]), CHANNEL,
                    Base64.getDecoder().decode(words[2]));
            case "cmd" -> {
                CommandSender sender = words[1].equals("console") ? console : player(words[1]);
                // The permission a command declares in plugin.yml is never checked here, unlike a
                // Bukkit server, which refuses the sender before onCommand.
                Map<String, Object> declared = commands.get(words[2]);
                if (declared == null) {
                    server.print("Unknown command " + words[2]);
                } else if (!plugin.onCommand(sender, new Command(), words[2],
                        Arrays.copyOfRange(words, 3, words.length))) {
                    sender.sendMessage(Component.text(String.valueOf(declared.get("usage")).replace("<command>", words[2])));
                }
            }
            default -> server.print("Unknown line. Lines: join <name> <world> <x> <y> <z> [permission ...],"
                    + " quit <name>, send <name> <base64>, cmd <name|console> <command> [args ...], stop");
        }
    }

    private Player player(String name) {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name + " online"));
    }

    /** Runs the console lines from standard input, with a scheduler tick every 50 ms on the same thread. */
    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File("."), System.out);
        host.start();

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                System.out.println("Console input failed: " + e.getMessage());
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            Optional<String> line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line.isEmpty() || line.get().trim().equals("stop")) {
                    break;
                }
                if (!line.get().isBlank()) {
                    try {
                        host.handle(line.get());
                    } catch (RuntimeException e) {
                        System.out.println("Error: " + e);
                    }
                }
            }
            if (System.nanoTime() >= nextTick) {
                host.getServer().getScheduler().tick();
                nextTick += TICK_NANOS;
            }
        }
        host.stop();
    }
}
