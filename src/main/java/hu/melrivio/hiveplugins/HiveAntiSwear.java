/*
 * Boots the plugin: it checks that Settings.hook names LuckPerms or PermissionsEx, writes and
 * loads config.yml and messages.yml, starts an asynchronous update check, copies the webhook URL
 * and word lists from config into public fields, binds the matching permission service, and
 * registers the Event listener and the command handler. The public fields are shared state:
 * ReloadCommand rewrites them after reloading config, and getMessage serves reply text from
 * messagesConfig. createMessagesFile has to run before getMessage or saveMessagesConfig are used,
 * since both depend on messagesConfig being loaded.
 */
package hu.melrivio.hiveplugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class HiveAntiSwear extends JavaPlugin {

    /**
     * Set from Settings.WebhookUrl at enable and overwritten by ReloadCommand on reload.
     */
    public String webhookUrl;
    /**
     * Blocked-word lists are read from Settings.BadWords, Settings.Advertisement and
     * Settings.Political; a missing key gives an empty list from getStringList.
     */
    public List<String> badWords;
    public List<String> hirdetes;
    public List<String> politika;
    public File messagesFile;
    public File hookFile;
    public FileConfiguration hookConfig;
    public FileConfiguration messagesConfig;
    /**
     * setupPermissionSystem fills in only the service that matches Settings.hook, so the other one
     * stays null.
     */
    public LuckPerms luckPerms;
    public Permission permissionEx;
    /**
     * Used both in the update-check query and in the download link that is logged when a newer
     * version is found.
     */
    public static final String RESOURCE_ID = "119126"; // Your Spigot resource ID
    public static final String UPDATE_URL = "https://www.spigotmc.org/resources/hiveantiswear." + RESOURCE_ID + "/";

    @Override
    public void onEnable() {

        // Any hook value other than these two exact, case-sensitive strings disables the plugin
        // before any file is written.
        if (!this.getConfig().getString("Settings.hook").equals("LuckPerms") && !this.getConfig().getString("Settings.hook").equals("PermissionsEx")) {
            this.getLogger().warning("Nincs bent Permission plugin ezért a plugin leáll!");
            this.getServer().getPluginManager().disablePlugin(this);
        } else if ((this.getServer().getPluginManager().isPluginEnabled("LuckPerms") || this.getServer().getPluginManager().isPluginEnabled("PermissionsEx"))) {

            // saveDefaultConfig writes config.yml only if it is absent, and reloadConfig then
            // reads the file from disk so the getters below see its current contents.
            saveDefaultConfig();
            reloadConfig();

            // Loaded before the command is registered, because every command reply goes through
            // getMessage.
            createMessagesFile();

            // Returns at once, because the HTTP request runs on a scheduler worker thread.
            checkForUpdates();

            // Config Settings
            this.getConfig().getString("Settings.hook");
            webhookUrl = this.getConfig().getString("Settings.WebhookUrl");
            badWords = getConfig().getStringList("Settings.BadWords");
            hirdetes = getConfig().getStringList("Settings.Advertisement");
            politika = getConfig().getStringList("Settings.Political");

            // Setup Permission
            setupPermissionSystem();

            // Event
            this.getServer().getPluginManager().registerEvents(new Event(this), this);

            getCommand("hiveantiswear").setExecutor(new ReloadCommand(this));
            getCommand("hiveantiswear").setTabCompleter(new ReloadCommand(this));
        }
    }

    @Override
    public void onDisable() {
        // If the plugin was disabled at the hook check, messagesConfig was never loaded, and
        // saveMessagesConfig only logs a warning.
        saveMessagesConfig();
        saveConfig();
    }


    // Messages.yml Settings
    public void createMessagesFile() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        // On first run, the bundled messages.yml is copied out of the jar and loaded, and then
        // addMessages overwrites its keys with the built-in defaults and saves. On later runs, the
        // file on disk is used as it is.
        if (!messagesFile.exists()) {
            messagesFile.getParentFile().mkdirs();
            saveResource("messages.yml", false);
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            addMessages();
        } else {
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        }
    }

    public void saveMessagesConfig() {
        if (messagesConfig != null && messagesFile != null) {
            try {
                messagesConfig.save(messagesFile);
            } catch (IOException e) {
                getLogger().severe("Nem sikerült menteni a messages.yml fájlt!");
                e.printStackTrace();
            }
        } else {
            getLogger().warning("A messagesConfig vagy a messagesFile null értéket tartalmaz, ezért nem lehet menteni.");
        }
    }

    public void reloadMessages() {
        try {
            // If the file was deleted, the previously loaded messagesConfig stays in use.
            if (messagesFile.exists()) {
                messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            } else {
                getLogger().warning("Nem található a 'messages.yml' fájl.");
            }
        } catch (Exception e) {
            getLogger().severe("Egy hiba lépett fel a messages.yml fájl újratöltése közben.");
            e.printStackTrace();
        }
    }

    public String getMessage(String key) {
        // Missing keys fall back to "N/A", and every & becomes the § color-code character, so
        // "&cEhhez" is sent as "§cEhhez".
        return  messagesConfig.getString(key, "N/A").replace("&", "§");
    }

    public void addMessages() {
        if (messagesConfig != null) {
            // The values use & color codes, which getMessage converts when a message is read.
            messagesConfig.set("Prefix", "&7[&6Hive&eAntiSwear&7] ");
            messagesConfig.set("NoPermission", "&cEhhez nincs jogod!");
            messagesConfig.set("ReloadUsage", "&cHasználat » /hiveantiswear reload");
            messagesConfig.set("ConfigReloaded", "&aKonfiguráció sikeresen újratöltve!");
            messagesConfig.set("WrongArgument", "&cHibás argument!");
            messagesConfig.set("SwearingNotAllowed", "&cSzerverünkön nem engedélyezett a káromkodás!");
            messagesConfig.set("HirdetesNotAllowed", "&cSzerverünkön nem engedélyezett a hírdetés!");
            messagesConfig.set("PoliticalNotAllowed", "&cSzerverünkön nem engedélyezett a politizálás!");
            messagesConfig.set("CommandBlacklisted", "&cEz a parancs a feketelistán van!");
            saveMessagesConfig();
        } else {
            getLogger().warning("Nem létezik a messages.yml, nem lehet üzeneteket hozzáadni.");
        }
    }

    // Permission Settings
    public void setupPermissionSystem() {
        String hook = this.getConfig().getString("Settings.hook");

        if (hook != null && hook.equals("LuckPerms")) {
            // Looks up the provider registered with Bukkit's services manager; a null registration
            // means no plugin supplied it, so only warnings are logged.
            RegisteredServiceProvider<LuckPerms> rsp = this.getServer().getServicesManager().getRegistration(LuckPerms.class);
            if (rsp != null) {
                luckPerms = rsp.getProvider();
                getLogger().info("LuckPerms felismerve és összekötve.");
            } else {
                getLogger().warning("LuckPerms nem található.");
                getLogger().warning("Kérlek telepítsd, vagy");
                getLogger().warning("ha PermissionsEx-et használsz menj ide: 'HiveAntiSwear/config.yml' és a hookot írd át 'PermissionsEx'-re");
            }
        } else if (hook != null && hook.equals("PermissionsEx")) {
            // This hook goes through the Vault Permission service, so any plugin that registers
            // that service satisfies it.
            RegisteredServiceProvider<Permission> rsp = this.getServer().getServicesManager().getRegistration(Permission.class);
            if (rsp != null) {
                permissionEx = rsp.getProvider();
                getLogger().info("PermissionsEx felismerve és összekötve.");
            } else {
                getLogger().warning("PermissionsEx nem található.");
                getLogger().warning("Kérlek telepítsd, vagy");
                getLogger().warning("ha LuckPerms-et használsz menj ide: 'HiveAntiSwear/config.yml' és a hookot írd át 'LuckPerms'-re");
            }
        }
    }

    // Update Settings
    public void checkForUpdates() {
        // Runs on an async worker so the network call does not block the server thread; the task
        // only logs.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // SpigotMC API endpoint for checking update
                    String legacyUrl = "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;
                    URL url = new URL(legacyUrl);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "HiveAntiSwear/1.0");

                    String latestVersion;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        // Only the first line of the response is taken as the latest version
                        // string.
                        latestVersion = in.readLine();
                    }

                    // Get current plugin version
                    String currentVersion = getDescription().getVersion();

                    // Compare versions
                    if (isNewerVersion(currentVersion, latestVersion)) {
                        getLogger().info("Új verzió elérhető: " + latestVersion);
                        getLogger().info("Letöltés: " + UPDATE_URL);
                    } else {
                        getLogger().info("A legfrissebb verzió van telepítve.");
                    }

                } catch (Exception e) {
                    // Network errors, a null first line and non-numeric version parts (a
                    // NumberFormatException from isNewerVersion) all end up here as a single
                    // warning.
                    getLogger().warning("Hiba a frissítések keresése közben: " + e.getMessage());
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Compares dot-separated numeric parts from left to right and pads the shorter version with
     * zeros. For example, "1.2" against "1.10" finds 2 < 10 at index 1 and returns true, while
     * "1.2" against "1.2.0" matches at every index and returns false. Every part must be a plain
     * integer, so "1.2-SNAPSHOT" throws.
     */
    public boolean isNewerVersion(String currentVersion, String latestVersion) {
        // Split version numbers and compare
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        int maxLength = Math.max(currentParts.length, latestParts.length);

        for (int i = 0; i < maxLength; i++) {
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;

            if (latestPart > currentPart) return true;
            if (latestPart < currentPart) return false;
        }

        return false; // Versions are equal
    }

}
