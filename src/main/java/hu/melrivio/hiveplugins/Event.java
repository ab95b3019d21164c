/*
 * Screens player text and commands against word and command lists from the plugin config, and
 * reports each hit to a webhook as an embed. Chat, sign, command and join events arrive through
 * the listener handlers. Chat and sign text are checked against three word lists: offending chat
 * messages are cancelled, while offending sign words are masked in place. Each category that
 * matches sends its own post through sendWebhook, and blacklisted commands go through
 * sendCommandWebhook instead; both build the embed with createField, getPlayerRank and hexToColor.
 * Config lists are re-read on every event, so a config reload takes effect for the next event
 * without re-registering the listener.
 */
package hu.melrivio.hiveplugins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Bukkit listener whose only state is the plugin reference; every list, message and setting is
 * fetched from it at the time of use.
 */
public class Event
		implements Listener {
	/**
	 * Supplies config, messages, the chat webhook URL, permission hooks and the logger to every
	 * method here.
	 */
	public HiveAntiSwear plugin;

	public Event(HiveAntiSwear plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event) {
		// Lowercasing before the split means config entries only match if they are stored in
		// lowercase, because contains() below is case-sensitive.
		String message = event.getMessage().toLowerCase();
		// Tokens are whole whitespace-separated runs, so a listed word only matches as an entire
		// token; for example "word!" does not equal "word".
		String[] words = message.split("\\s+");
		List<String> whitelistedPlayers = this.plugin.getConfig().getStringList("Settings.Whitelisted-Players");
		List<String> detectedBadwords = new ArrayList<String>();
		List<String> detectedHirdetes = new ArrayList<String>();
		List<String> detectedPolitical = new ArrayList<String>();
		// A token can land in several categories at once, and a repeated token is added once per
		// occurrence, so "x x" yields the keywords "x, x".
		for (String word : words) {
			if (this.plugin.getConfig().getStringList("Settings.BadWords").contains(word)) {
				detectedBadwords.add(word);
			}
			if (this.plugin.getConfig().getStringList("Settings.Advertisement").contains(word)) {
				detectedHirdetes.add(word);
			}
			if (this.plugin.getConfig().getStringList("Settings.Political").contains(word)) {
				detectedPolitical.add(word);
			}
		}
		// The three category blocks run independently: a message hitting two categories sends two
		// webhooks and two warnings, and the event stays cancelled once any block cancels it.
		if (!detectedBadwords.isEmpty()) {
			// Whitelisting is by exact, case-sensitive player name, not UUID.
			if (whitelistedPlayers.contains(event.getPlayer().getName())) {
				event.setCancelled(false);
			} else {
				String keywords = String.join(", ", detectedBadwords);
				// The original, non-lowercased message goes to the webhook. The HTTP request
				// blocks the thread that delivers the chat event until it finishes or times out.
				this.sendWebhook(event.getPlayer(), event.getPlayer().getUniqueId(), keywords, "Chat", "K\u00e1romkod\u00e1s",
						event.getMessage());
				event.setCancelled(true);
				event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("SwearingNotAllowed"));
			}
		}
		// Same handling as the swearing block, but with the advertisement list and its own warning
		// message.
		if (!detectedHirdetes.isEmpty()) {
			if (whitelistedPlayers.contains(event.getPlayer().getName())) {
				event.setCancelled(false);
			} else {
				String keywords = String.join(", ", detectedHirdetes);
				this.sendWebhook(event.getPlayer(), event.getPlayer().getUniqueId(), keywords, "Chat", "H\u00edrdet\u00e9s",
						event.getMessage());
				event.setCancelled(true);
				event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("HirdetesNotAllowed"));
			}
		}
		// Same handling again, for the political list.
		if (!detectedPolitical.isEmpty()) {
			if (whitelistedPlayers.contains(event.getPlayer().getName())) {
				event.setCancelled(false);
			} else {
				String keywords = String.join(", ", detectedPolitical);
				this.sendWebhook(event.getPlayer(), event.getPlayer().getUniqueId(), keywords, "Chat", "Politiz\u00e1l\u00e1s",
						event.getMessage());
				event.setCancelled(true);
				event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("PoliticalNotAllowed"));
			}
		}
	}

	@EventHandler
	public void onSignChange(SignChangeEvent event) {
		// Signs are not cancelled; instead, matching words are replaced with asterisks and the
		// edited lines are written back to the event.
		String[] lines = event.getLines();
		Player player = event.getPlayer();
		// Whitelisted players skip both masking and reporting entirely.
		if (this.plugin.getConfig().getStringList("Settings.Whitelisted-Players").contains(player.getName()))
			return;
		List<String> detectedBadwords = new ArrayList<String>();
		List<String> detectedHirdetes = new ArrayList<String>();
		List<String> detectedPolitical = new ArrayList<String>();
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			// Passing a limit of -1 keeps empty tokens, for example those produced by double
			// spaces, so rejoining with single spaces reproduces the original spacing.
			String[] words = line.split(" ", -1);
			for (int j = 0; j < words.length; ++j) {
				String word = words[j];
				// Matching here ignores case, unlike chat. The word under test is always the
				// original token, not the mask, so a word listed in several categories is masked
				// and reported in each of them. A duplicate config entry adds the word twice and
				// sends the warning twice.
				for (String badword : this.plugin.getConfig().getStringList("Settings.BadWords")) {
					if (!word.equalsIgnoreCase(badword))
						continue;
					detectedBadwords.add(badword);
					// The mask keeps the word's length. For example, a five-letter match becomes
					// "*****".
					words[j] = "*".repeat(word.length());
					event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("SwearingNotAllowed"));
				}
				for (String hirdetes : this.plugin.getConfig().getStringList("Settings.Advertisement")) {
					if (!word.equalsIgnoreCase(hirdetes))
						continue;
					detectedHirdetes.add(hirdetes);
					words[j] = "*".repeat(word.length());
					event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("HirdetesNotAllowed"));
				}
				for (String political : this.plugin.getConfig().getStringList("Settings.Political")) {
					if (!word.equalsIgnoreCase(political))
						continue;
					detectedPolitical.add(political);
					words[j] = "*".repeat(word.length());
					event.getPlayer().sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("PoliticalNotAllowed"));
				}
			}
			// Every line is rewritten, even with no match. Splitting on single spaces keeps the
			// line's case and spacing, so only masked words change.
			lines[i] = String.join(" ", words);
			event.setLine(i, lines[i]);
		}
		// Reporting happens after all lines are processed, so one webhook per category covers the
		// whole sign.
		if (!detectedBadwords.isEmpty() || !detectedHirdetes.isEmpty() || !detectedPolitical.isEmpty()) {
			String badwords = String.join(", ", detectedBadwords);
			String hirdetes = String.join(", ", detectedHirdetes);
			String political = String.join(", ", detectedPolitical);
			// The reported text is the masked sign, lines joined by newlines, so offending words
			// appear as asterisks in the message field and only the keywords field shows them.
			String fullMessage = String.join("\n", lines);
			List<String> whitelistedPlayers = this.plugin.getConfig().getStringList("Settings.Whitelisted-Players");
			if (!detectedBadwords.isEmpty()) {
				if (whitelistedPlayers.contains(event.getPlayer().getName())) {
					event.setCancelled(false);
				} else {
					// This runs on the thread that fires the sign event. The sign update waits for
					// the HTTP round trip, at most the connect and read timeouts.
					this.sendWebhook(player, event.getPlayer().getUniqueId(), badwords, "T\u00e1bla", "K\u00e1romkod\u00e1s", fullMessage);
				}
			}
			if (!detectedHirdetes.isEmpty()) {
				if (whitelistedPlayers.contains(event.getPlayer().getName())) {
					event.setCancelled(false);
				} else {
					this.sendWebhook(player, event.getPlayer().getUniqueId(), hirdetes, "T\u00e1bla", "H\u00edrdet\u00e9s", fullMessage);
				}
			}
			if (!detectedPolitical.isEmpty()) {
				if (whitelistedPlayers.contains(event.getPlayer().getName())) {
					event.setCancelled(false);
				} else {
					this.sendWebhook(player, event.getPlayer().getUniqueId(), political, "T\u00e1bla", "Politiz\u00e1l\u00e1s",
							fullMessage);
				}
			}
		}
	}

	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		// Only the first space-separated token is checked, including the leading slash; for
		// example "/op Steve" checks "/op". The list entries therefore need the slash and must be
		// lowercase.
		String command = event.getMessage().split(" ")[0];
		List<String> blackListedCommands = this.plugin.getConfig().getStringList("Settings.Blacklisted-Commands");
		List<String> whitelistedPlayers = this.plugin.getConfig().getStringList("Settings.Whitelisted-Players");
		// Whitelisted names are exempt, and they are compared case-sensitively as in chat.
		if (!whitelistedPlayers.contains(event.getPlayer().getName())
				&& blackListedCommands.contains(command.toLowerCase())) {
			Player player = event.getPlayer();
			event.setCancelled(true);
			this.sendCommandWebhook(player, player.getUniqueId(), "Parancs", command, event.getMessage());
			player.sendMessage(this.plugin.getMessage("Prefix") + this.plugin.getMessage("CommandBlacklisted"));
		}
	}
	/**
	 * Posts one embed about a blocked command, with its own URL and colour settings, and logs the
	 * outcome.
	 */
	public void sendCommandWebhook(Player player, UUID playerUUID, String type, String command, String fullcommand) {
        // When the flag is false or absent, getBoolean yields false and the shared webhook URL is
        // used.
        boolean sendToDifferentChannel = this.plugin.getConfig().getBoolean("Settings.Command-log.send-to-different-channel");
        String webhookUrl;
        if (sendToDifferentChannel) {
            webhookUrl = this.plugin.getConfig().getString("Settings.Command-log.WebhookUrl");
        } else {
            webhookUrl = this.plugin.getConfig().getString("Settings.WebhookUrl");
        }
        // A missing or empty URL is only logged; the command is still blocked by the caller.
        if (webhookUrl != null && !webhookUrl.isEmpty()) {
            boolean success = false;
            String embedColor = this.plugin.getConfig().getString("Settings.EmbedColorForCommand");
            try {
                URL url = new URL(webhookUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setDoOutput(true);
                // Both timeouts are 5000 ms, which caps how long connecting and reading can each
                // block the calling thread.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // The rank is looked up before any network I/O and becomes a plain text field.
                String playerRank = getPlayerRank(player);
                String playerHeadURL = "https://mc-heads.net/head/" + playerUUID;
                JSONObject embed = new JSONObject();
                embed.put("title", "Tiltott parancs \u00e9szlelve");
                // A malformed color throws IllegalArgumentException, which the catch below
                // handles like a failed post. Nothing is posted.
                embed.put("color", this.hexToColor(embedColor));
                JSONArray fields = new JSONArray();
                fields.add(this.createField("N\u00e9v \u2193", player.getName()));
                fields.add(this.createField("UUID \u2193", String.valueOf(playerUUID)));
                fields.add(this.createField("Rang \u2193", playerRank));
                fields.add(this.createField("T\u00edpus \u2193", type));
                fields.add(this.createField("Parancs \u2193", command));
                fields.add(this.createField("Teljes parancs \u2193", fullcommand));
                embed.put("fields", fields);
                JSONObject thumbnail = new JSONObject();
                thumbnail.put("url", playerHeadURL);
                embed.put("thumbnail", thumbnail);
                JSONArray embeds = new JSONArray();
                embeds.add(embed);
                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("embeds", embeds);
                String jsonPayloadString = jsonPayload.toJSONString();
                // Try-with-resources closes the request body, which completes the upload before
                // the response is read.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonPayloadString.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                // For a 4xx or 5xx status, HttpURLConnection throws IOException here, so such
                // failures reach the catch block rather than the status check below.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                int responseCode = connection.getResponseCode();
                // Only 204 (No Content) counts as success; any other status that gets this far is
                // logged along with the response body.
                if (responseCode == 204) {
                    success = true;
                } else {
                    this.plugin.getLogger().warning("Hiba a webhook k\u00fcld\u00e9se k\u00f6zben: " + responseCode);
                    this.plugin.getLogger().warning("Visszajelz\u00e9s a webhookt\u00f3l: " + response);
                }
            } catch (IOException | IllegalArgumentException e) {
                this.plugin.getLogger().severe("Hiba a webhook k\u00fcld\u00e9se k\u00f6zben: " + e.getMessage());
                e.printStackTrace();
            }
            if (success) {
                this.plugin.getLogger().info("A parancs webhook sikeresen elk\u00fcldve.");
            } else {
                this.plugin.getLogger().warning("Nem siker\u00fclt csatlakozni a webhookhoz");
            }
        } else {
            this.plugin.getLogger().severe("Nincs be\u00e1ll\u00edtva Webhook URL.");
        }
    }

	/**
	 * Builds the same kind of embed as the command report, but titled with the category name and
	 * carrying the keywords and the message text. The URL comes from the plugin field rather than
	 * a per-call config read.
	 */
	public void sendWebhook(Player player, UUID playerUUID, String keyword, String type, String wordtype, String originalMessage) {
        // Without a URL, the detection still takes effect in the caller and only this error is
        // logged.
        if (this.plugin.webhookUrl != null && !this.plugin.webhookUrl.isEmpty()) {
            boolean success = false;
            try {
                URL url = new URL(this.plugin.webhookUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                String playerRank = getPlayerRank(player);
                String playerHeadURL = "https://mc-heads.net/head/" + playerUUID;
                JSONObject embed = new JSONObject();
                embed.put("title", String.format("%s \u00e9szlelve", wordtype));
                // The colour is parsed on each call; a malformed value aborts the post through the
                // IllegalArgumentException catch.
                embed.put("color", this.hexToColor(this.plugin.getConfig().getString("Settings.EmbedColor")));
                JSONArray fields = new JSONArray();
                fields.add(this.createField("N\u00e9v \u2193", player.getName()));
                fields.add(this.createField("UUID \u2193", String.valueOf(playerUUID)));
                fields.add(this.createField("Rang \u2193", playerRank));
                fields.add(this.createField("T\u00edpus \u2193", type));
                fields.add(this.createField("Kateg\u00f3ria \u2193", wordtype));
                fields.add(this.createField("Kulcsszavak \u2193", keyword));
                fields.add(this.createField("\u00dczenet \u2193", originalMessage));
                embed.put("fields", fields);
                JSONObject thumbnail = new JSONObject();
                thumbnail.put("url", playerHeadURL);
                embed.put("thumbnail", thumbnail);
                JSONArray embeds = new JSONArray();
                embeds.add(embed);
                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("embeds", embeds);
                String jsonPayloadString = jsonPayload.toJSONString();
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonPayloadString.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();

                String inputLine;
                while((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == 204) {
                    success = true;
                } else {
                    this.plugin.getLogger().warning("Hiba a webhook k\u00fcld\u00e9se k\u00f6zben: " + responseCode);
                    this.plugin.getLogger().warning("Visszajelz\u00e9s a webhookt\u00f3l: " + response);
                }
            } catch (IOException | IllegalArgumentException e) {
                this.plugin.getLogger().severe("Hiba a webhook k\u00fcld\u00e9se k\u00f6zben: " + e.getMessage());
                e.printStackTrace();
            }

            // Unlike the command variant, success is not logged; only failures are.
            if (!success) {
                this.plugin.getLogger().warning("Nem siker\u00fclt csatlakozni a webhookhoz");
            }

        } else {
            this.plugin.getLogger().severe("Nincs be\u00e1ll\u00edtva Webhook URL.");
        }
    }


	/**
	 * Each field is non-inline, so every entry sits on its own row of the embed.
	 */
	public JSONObject createField(String name, String value) {
		JSONObject field = new JSONObject();
		field.put("name", name);
		field.put("value", value);
		field.put("inline", false);
		return field;
	}

	/**
	 * Always returns text for the rank field: the primary group if it can be read, otherwise a
	 * fixed fallback message naming what was missing.
	 */
	public String getPlayerRank(Player player) {
		String hook = this.plugin.getConfig().getString("Settings.hook");
		if (hook != null) {
			// The hook name must match exactly, including case; any other value gives the
			// unknown-hook fallback.
			if (hook.equals("LuckPerms")) {
				if (this.plugin.luckPerms != null) {
					UserManager userManager = this.plugin.luckPerms.getUserManager();
					// getUser only returns users already loaded by LuckPerms, which is why null is
					// handled here.
					User user = userManager.getUser(player.getUniqueId());
					if (user != null) {
						return user.getPrimaryGroup();
					}
					return "Nincs rang";
				}
				return "LuckPerms nem el\u00e9rhet\u0151";
			} else if (hook.equals("PermissionsEx")) {
				if (this.plugin.permissionEx != null) {
					return this.plugin.permissionEx.getPrimaryGroup(player);
				}
				return "PermissionsEx nem el\u00e9rhet\u0151";
			} else {
				return "Ismeretlen hook t\u00edpus";
			}
		}
		return "A Hook be\u00e1ll\u00edt\u00e1s hi\u00e1nyzik";
	}

	/**
	 * Converts an RGB hex string to the integer colour the embed expects; for example "#FF0000"
	 * becomes "FF0000" and then 16711680.
	 */
	public int hexToColor(String hex) {
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		// Exactly six digits are required, so shorthand like "FFF" is rejected and logged.
		if (hex.length() != 6) {
			this.plugin.getLogger().severe("Hib\u00e1s HEX sz\u00ednk\u00f3d: " + hex);
			throw new IllegalArgumentException("Hib\u00e1s HEX sz\u00ednk\u00f3d.");
		}
		try {
			// A non-hex six-character value such as "GGGGGG" throws NumberFormatException. It is
			// logged and rethrown, and because it is an IllegalArgumentException, the webhook
			// methods' catch blocks handle it.
			return Integer.parseInt(hex, 16);
		} catch (NumberFormatException e) {
			this.plugin.getLogger().severe("Hiba a HEX sz\u00ednk\u00f3d konvert\u00e1l\u00e1sa k\u00f6zben: " + e.getMessage());
			throw e;
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// The permission node is read from config, so only players holding it receive update
		// notices.
		String updatePermission = this.plugin.getConfig().getString("Settings.ReloadPermission");
		if (player.hasPermission(updatePermission)) {
			// Checks the latest published version off the main thread
			new BukkitRunnable() {

				public void run() {
					try {
						// The endpoint's first response line is taken as the latest version
						// string.
						String legacyUrl = "https://api.spigotmc.org/legacy/update.php?resource=" + HiveAntiSwear.RESOURCE_ID;
						URL url = new URL(legacyUrl);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						connection.setRequestProperty("User-Agent", "HiveAntiSwear/1.0");
						String latestVersion;
						try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
							latestVersion = in.readLine();
						}

						String currentVersion = Event.this.plugin.getDescription().getVersion();
						// The version comparison is delegated to the plugin; the player sees
						// either the newer version with a download link or a confirmation of the
						// current version.
						if (Event.this.plugin.isNewerVersion(currentVersion, latestVersion)) {
							player.sendMessage(Event.this.plugin.getMessage("Prefix") + "\u00a7eEl\u00e9rhet\u0151 egy \u00faj verzi\u00f3: \u00a76" + latestVersion);
							player.sendMessage(Event.this.plugin.getMessage("Prefix") + "\u00a7eLet\u00f6lt\u00e9s: \u00a76" + HiveAntiSwear.UPDATE_URL);
						} else {
							player.sendMessage(Event.this.plugin.getMessage("Prefix") + "\u00a7eA legfrissebb verzi\u00f3t haszn\u00e1lod \u00a76" + currentVersion);
						}
					} catch (Exception e) {
						player.sendMessage(Event.this.plugin.getMessage("Prefix") + "\u00a7cHiba a friss\u00edt\u00e9sek keres\u00e9se k\u00f6zben: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}.runTaskAsynchronously(plugin);
		}
	}
}
