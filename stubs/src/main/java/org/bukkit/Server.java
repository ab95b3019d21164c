// Stand-in for the Minecraft server, which no registry here serves. It loads one plug-in jar through its
// plugin.yml, stands in for the LuckPerms and PermissionsEx (through Vault) plug-ins, and reads console lines:
//   join <player> <group> [permission ...]   chat <player> <text>   sign <player> <line1>|<line2>|...
//   command <player> /<command> [args]       tab <player> /<command> [args]
//   stop, or any other line as a console command (the console has every permission).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<UUID, String> groups = new HashMap<>();
    private final File root;
    private final PrintStream out;
    private final CommandSender console;
    private JavaPlugin plugin;

    /** root is the working folder that holds plugins/; out is the console. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        console = new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                out.println(message);
            }
        };
        servicesManager.register(LuckPerms.class, (LuckPerms) luckPerms(LuckPerms.class, null));
        servicesManager.register(Permission.class, new Permission() {
            @Override
            public String getPrimaryGroup(Player player) {
                return groups.get(player.getUniqueId());
            }
        });
        pluginManager.enable("LuckPerms");
        pluginManager.enable("PermissionsEx");
    }

    /** The LuckPerms service, user manager and users: the primary group of online players, null for others. */
    private Object luckPerms(Class<?> type, UUID user) {
        // Only getUserManager, getUser and getPrimaryGroup are answered; any other LuckPerms
        // method throws UnsupportedOperationException here, unlike the real LuckPerms API.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "getUserManager" -> luckPerms(UserManager.class, null);
            case "getUser" -> groups.containsKey(args[0]) ? luckPerms(User.class, (UUID) args[0]) : null;
            case "getPrimaryGroup" -> groups.get(user);
            default -> throw new UnsupportedOperationException(method.getName() + " is not stood in for");
        });
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Loads the plug-in from a jar (or a folder of classes) in a class loader of its own, and enables it. */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader, logger(description.getName()));
        for (String command : description.getCommands()) {
            commands.put(command.toLowerCase(), new PluginCommand(command));
        }
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs one console line other than stop; a player's line for a player who is not online is run as a console command. */
    public void dispatch(String line) {
        String[] words = line.split(" ", 3);
        if (words.length < 3 || !(words[0].equals("join") || players.containsKey(words[1]))) {
            perform(console, line);
            return;
        }
        Player player = players.get(words[1]);
        switch (words[0]) {
            case "join" -> join(words[1], words[2].split(" "));
            case "chat" -> {
                // The chat event is fired on the dispatching thread here, whereas Bukkit normally
                // fires AsyncPlayerChatEvent off the main server thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[2]);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    out.println("<" + player.getName() + "> " + event.getMessage());
                }
            }
            case "sign" -> {
                SignChangeEvent event = new SignChangeEvent(player, words[2].split("\\|", -1));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    out.println(player.getName() + "'s sign: " + String.join("|", event.getLines()));
                }
            }
            case "command" -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words[2]);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    perform(player, event.getMessage().substring(1));
                }
            }
            case "tab" -> {
                String[] command = words[2].substring(1).split(" ", -1);
                PluginCommand pluginCommand = getPluginCommand(command[0]);
                out.println(player.getName() + "'s suggestions: " + (pluginCommand == null ? "[]"
                        : pluginCommand.tabComplete(player, command[0], Arrays.copyOfRange(command, 1, command.length))));
            }
            default -> perform(console, line);
        }
    }

    private void join(String name, String[] groupAndPermissions) {
        Player player = new Player(name, new HashSet<>(Arrays.asList(groupAndPermissions).subList(1, groupAndPermissions.length)), out);
        players.put(name, player);
        groups.put(player.getUniqueId(), groupAndPermissions[0]);
        out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void perform(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        // An executor that returns false gets the unknown-command reply here; Bukkit instead sends
        // the command's usage text from plugin.yml, if it has one.
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** Disables the plug-in, if it is still enabled. */
    public void stop() {
        pluginManager.disablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        server.stop();
    }
}
