// Stand-in for the Minecraft server, which no registry here serves: it loads the plug-in that
// plugin.yml names, then takes one console line at a time from standard input (see README.md).
// Start: mvn -q compile exec:java [-Dexec.args=--plotsquared]
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.intellectualcrafters.plot.PS;
import com.intellectualcrafters.plot.api.PlotAPI;
import com.intellectualcrafters.plot.object.Plot;
import com.intellectualcrafters.plot.object.RegionWrapper;
import com.plotsquared.bukkit.events.PlayerEnterPlotEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this is a concrete class that also drives the console and loads
 * the plug-in.
 */
public class Server {
    private static final Pattern COMMAND_LINE = Pattern.compile("^(\\S+): /(\\S+)\\s*(.*)$");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final boolean plotsquared;
    private final Map<String, Map<String, Object>> commands;
    private final URLClassLoader loader;
    private final JavaPlugin plugin;
    private final File userCache;

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    /**
     * Reads plugin.yml from the classpath and loads its main class in a class loader of its own,
     * as a server loads each plug-in, so every start begins from fresh static fields. The plug-in's
     * data folder is plugins/<name>/ under root. Call start() to enable it.
     */
    @SuppressWarnings("unchecked")
    public Server(File root, boolean plotsquared) throws Exception {
        this.plotsquared = plotsquared;
        URL description = Server.class.getClassLoader().getResource("plugin.yml");
        Map<String, Object> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        String main = (String) yml.get("main");
        commands = (Map<String, Map<String, Object>>) yml.get("commands");
        Set<String> enabled = new HashSet<>(List.of(name));
        if (plotsquared)
            enabled.add("PlotSquared");
        pluginManager = new PluginManager(enabled);
        String pluginPackage = main.substring(0, main.lastIndexOf('.') + 1);
        loader = new URLClassLoader(new URL[] { new URL(description, ".") }, Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded == null && className.startsWith(pluginPackage))
                        loaded = findClass(className);
                    return loaded != null ? loaded : super.loadClass(className, resolve);
                }
            }
        };
        Bukkit.setServer(this);
        PS.set(plotsquared ? new PS() : null);
        plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        userCache = new File(root, "usercache.txt");
        if (userCache.exists())
            for (String known : Files.readAllLines(userCache.toPath()))
                players.computeIfAbsent(known.toLowerCase(), k -> new Player(known)).setPlayedBefore(true);
        File plugins = new File(root, "plugins");
        plugins.mkdirs();
        plugin.init(new File(plugins, name));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), Arrays.asList(args).contains("--plotsquared"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop"))
            server.dispatch(line);
        server.stop();
    }

    /** Prints one line of output, colour codes removed. */
    public static void print(String text) {
        System.out.println(text.replaceAll("\u00a7[0-9a-fk-or]", ""));
    }

    public void start() {
        scheduler.runAndWait(plugin::onEnable);
    }

    /** Disables the plug-in; the server remembers who has played in usercache.txt. */
    public void stop() throws Exception {
        scheduler.runAndWait(plugin::onDisable);
        List<String> names = new ArrayList<>();
        players.values().forEach(p -> names.add(p.getName()));
        Files.write(userCache.toPath(), names);
        scheduler.shutdown();
        loader.close();
    }

    /** Handles one console line on the server thread, then waits for the background tasks. */
    public void dispatch(String line) {
        scheduler.runAndWait(() -> {
            try {
                handle(line.trim());
            } catch (RuntimeException e) {
                print("[server] Cannot read the line '" + line + "': " + e);
            }
        });
    }

    private void handle(String line) {
        if (line.isEmpty())
            return;
        Matcher command = COMMAND_LINE.matcher(line);
        if (command.matches()) {
            runCommand(command.group(1), command.group(2), command.group(3));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join":
                Player joining = players.computeIfAbsent(w[1].toLowerCase(), k -> new Player(w[1]));
                joining.setLocation(location(w, 2));
                joining.setOnline(true);
                break;
            case "quit":
                known(w[1]).setOnline(false);
                break;
            case "op":
                known(w[1]).setOp(true);
                break;
            case "perm":
                known(w[1]).addPermission(w[2]);
                break;
            case "gamemode":
                known(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase()));
                break;
            case "move":
                Player moving = known(w[1]);
                Location to = location(w, 2);
                Plot before = plotsquared ? new PlotAPI().getPlot(moving) : null;
                moving.setLocation(to);
                Plot after = plotsquared ? new PlotAPI().getPlot(to) : null;
                if (after != null && after != before)
                    pluginManager.callEvent(new PlayerEnterPlotEvent(moving, after));
                break;
            case "plotworld":
                plotSquared().addPlotArea(w[1]);
                break;
            case "plot":
                Set<UUID> added = new HashSet<>();
                if (w.length > 7)
                    for (String member : w[7].split(","))
                        added.add(getOfflinePlayer(member).getUniqueId());
                plotSquared().getPlots().add(new Plot(w[1], getOfflinePlayer(w[6]).getUniqueId(), added,
                        List.of(new RegionWrapper(Integer.parseInt(w[2]), Integer.parseInt(w[4]), Integer.parseInt(w[3]), Integer.parseInt(w[5])))));
                break;
            default:
                print("[server] Unknown line: " + line);
        }
    }

    private void runCommand(String playerName, String label, String arguments) {
        Player player = getPlayerExact(playerName);
        if (player == null) {
            print("[server] " + playerName + " is not online.");
            return;
        }
        // Only the names under commands in plugin.yml are looked up, so aliases declared there are
        // not recognised, unlike Bukkit.
        if (!commands.containsKey(label.toLowerCase())) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = arguments.isEmpty() ? new String[0] : arguments.split("\\s+");
        try {
            // The permission a command declares in plugin.yml is not checked before onCommand,
            // whereas Bukkit refuses a sender who lacks it.
            if (!plugin.onCommand(player, new Command(label.toLowerCase()), label, args))
                player.sendMessage(String.valueOf(commands.get(label.toLowerCase()).get("usage")).replace("<command>", label));
        } catch (RuntimeException e) {
            player.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
    }

    private PS plotSquared() {
        if (!plotsquared)
            throw new IllegalStateException("PlotSquared is not enabled; start with --plotsquared");
        return PS.get();
    }

    private Location location(String[] w, int from) {
        return new Location(getOrCreateWorld(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]),
                Double.parseDouble(w[from + 3]));
    }

    private World getOrCreateWorld(String name) {
        return worlds.computeIfAbsent(name, k -> new World(name, this));
    }

    private Player known(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null)
            throw new IllegalArgumentException(name + " has never joined");
        return player;
    }

    public List<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : players.values())
            if (p.isOnline())
                online.add(p);
        return online;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    /** As on the real server: the exact name, else the online player with the shortest name that starts with it. */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null)
            return found;
        for (Player p : getOnlinePlayers())
            if (p.getName().toLowerCase().startsWith(name.toLowerCase()) && (found == null || p.getName().length() < found.getName().length()))
                found = p;
        return found;
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : getOnlinePlayers())
            if (p.getUniqueId().equals(uuid))
                return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null ? player : new Player(name);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : players.values())
            if (p.getUniqueId().equals(uuid))
                return p;
        return new Player(null, uuid);
    }

    public World getWorld(String name) {
        // Only worlds that a join or move line has named exist here, while a real server loads its
        // worlds at start-up.
        return worlds.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }
}
