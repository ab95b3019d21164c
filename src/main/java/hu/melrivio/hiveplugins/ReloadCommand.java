/*
 * Handles the hiveantiswear command and its tab completion, and both check the permission node
 * named by Settings.ReloadPermission in the plugin's config. A sender with that permission gets
 * the usage message for no arguments, a reload of config.yml and messages.yml plus a re-read of
 * the webhook URL and word lists into the plugin's public fields for a single case-insensitive
 * "reload", and a wrong-argument message for anything else. Every reply starts with the Prefix
 * message from messages.yml.
 */
package hu.melrivio.hiveplugins;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ReloadCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared plugin instance whose public fields are overwritten on reload.
     */
    public HiveAntiSwear plugin;

    public ReloadCommand(HiveAntiSwear plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Ellenőrizzük, hogy a felhasználónak van-e jogosultsága
        if (sender.hasPermission(plugin.getConfig().getString("Settings.ReloadPermission"))) {

            // Ellenőrizzük, hogy a megfelelő számú argument van-e
            if (args.length == 0) {
                sender.sendMessage(plugin.getMessage("Prefix") + plugin.getMessage("ReloadUsage"));

            } else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                // Config is reloaded before the fields are re-read so they pick up the new file,
                // and messages are reloaded before the confirmation so it uses the new text.
                // Settings.hook and the permission service are not bound again here.
                try {
                    // Konfiguráció újratöltése
                    plugin.reloadConfig();
                    plugin.reloadMessages();  // Üzenetfájl újratöltése

                    // Beállítások frissítése
                    plugin.webhookUrl = plugin.getConfig().getString("Settings.WebhookUrl");
                    plugin.badWords = plugin.getConfig().getStringList("Settings.BadWords");
                    plugin.hirdetes = plugin.getConfig().getStringList("Settings.Advertisement");
                    plugin.politika = plugin.getConfig().getStringList("Settings.Political");

                    sender.sendMessage(plugin.getMessage("Prefix") + plugin.getMessage("ConfigReloaded"));

                } catch (Exception e) {
                    // If a step fails, fields assigned before the failure keep their new values
                    // and later ones keep their old values. The error text is sent raw rather than
                    // through a messages.yml key.
                    sender.sendMessage(plugin.getMessage("Prefix") + "Hiba történt a konfiguráció újratöltése közben: " + e.getMessage());
                    plugin.getLogger().severe("Hiba a konfiguráció újratöltése közben: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                sender.sendMessage(plugin.getMessage("Prefix") + plugin.getMessage("WrongArgument"));
            }
        } else {
            // Ha nincs jogosultság
            sender.sendMessage(plugin.getMessage("Prefix") + plugin.getMessage("NoPermission"));
        }
        // Returning true in every branch stops Bukkit from also printing the plugin.yml usage
        // text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("hiveantiswear")) {

            // Suggests "reload" only for the first argument and only to senders with the reload
            // permission; otherwise the returned list is empty and no completions are offered.
            if (sender.hasPermission(plugin.getConfig().getString("Settings.ReloadPermission")) && args.length == 1) {
                suggestions.add("reload");
            }

        }
        return suggestions;
    }
}
