/*
 * Drives the HiveAntiSwear plug-in end to end. Each test writes optional Settings lines into a
 * fresh temporary server folder, loads the compiled classes into a Server, and feeds it console
 * lines such as join, chat, sign, command and tab. It then checks what was printed to the console
 * and what reached the local webhook receiver. Console output and webhook requests go to two
 * in-memory streams, read back as UTF-8 text with one request per line. The receiver is started
 * before each test and stopped after it, so start() must be called inside a test, once url is
 * known. Results that arrive asynchronously, such as the update check, are polled for with await.
 */
package hu.melrivio.hiveplugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** The plug-in as the stand-in server loads it from target/classes, with webhooks caught on 127.0.0.1. */
class HiveAntiSwearTest {
    /**
     * Expected console text when a message contains a BadWords entry; the plug-in's '&' colour
     * codes reach the console as '§', so messages are compared in that form.
     */
    private static final String SWEARING = "§cSzerverünkön nem engedélyezett a káromkodás!";

    /**
     * Fresh for each test, so start() sees an empty plugins folder unless settings lines are
     * written into it.
     */
    @TempDir
    File root;
    /**
     * Both streams are wrapped in auto-flushing UTF-8 PrintStreams, so console() and posts() see
     * every line as soon as it is printed.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final ByteArrayOutputStream posts = new ByteArrayOutputStream();
    private HttpServer receiver;
    /**
     * Base address of the receiver; tests append a path such as /chat or /commands, which then
     * shows up in the request line of each post.
     */
    private String url;
    private Server server;
    /**
     * Kept so tests can read the plug-in's fields and call its helpers directly.
     */
    private HiveAntiSwear plugin;

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back.
        receiver = WebhookReceiver.start(0, new PrintStream(posts, true, UTF_8));
        url = "http://127.0.0.1:" + receiver.getAddress().getPort();
    }

    @AfterEach
    void stopReceiver() {
        // Closes the listener at once, with no grace period.
        receiver.stop(0);
    }

    /** Settings lines go into the data folder's config.yml first; the jar's config.yml answers for the rest. */
    private void start(String... settings) throws Exception {
        // With no lines, no config.yml is written and the plug-in creates its own; start("hook:
        // GroupManager") writes "Settings:" followed by "  hook: GroupManager", each line indented
        // two spaces under Settings.
        if (settings.length > 0) {
            File config = new File(root, "plugins/HiveAntiSwear/config.yml");
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "Settings:\n  " + String.join("\n  ", settings) + "\n");
        }
        // Built only after the config is written, because load enables the plug-in at once and it
        // reads its settings then; target/classes is a relative path, so the tests need the
        // project folder as working directory.
        server = new Server(root, new PrintStream(console, true, UTF_8));
        plugin = (HiveAntiSwear) server.load(new File("target/classes"));
    }

    private String console() {
        return console.toString(UTF_8);
    }

    private List<String> posts() {
        // The receiver prints each webhook request on one line, so the list size counts posts.
        return posts.toString(UTF_8).lines().toList();
    }

    /** The embed's fields by name, and its colour under "color". */
    private Map<String, Object> embed(String post) throws Exception {
        // The printed line begins with the request line, e.g. "POST /chat ...", so parsing starts
        // at the first '{' of the JSON body.
        JSONObject payload = (JSONObject) new JSONParser().parse(post.substring(post.indexOf('{')));
        // Only the first embed is inspected.
        JSONObject embed = (JSONObject) ((JSONArray) payload.get("embeds")).get(0);
        Map<String, Object> fields = new HashMap<>();
        for (Object field : (JSONArray) embed.get("fields")) {
            fields.put(((String) ((JSONObject) field).get("name")).replace(" \u2193", ""), ((JSONObject) field).get("value"));
        }
        // json-simple parses whole numbers as Long, which is why colours are compared as
        // 0xFF0000L.
        fields.put("color", embed.get("color"));
        return fields;
    }

    private void await(String... anyOf) throws InterruptedException {
        // Polls up to 200 times with 50 ms pauses, about 10 seconds, returning as soon as any one
        // of the texts appears, and only then fails with the whole console.
        for (int i = 0; i < 200; i++) {
            for (String text : anyOf) {
                if (console().contains(text)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("None of " + List.of(anyOf) + " in:\n" + console());
    }

    @Test
    void enableWritesTheFilesAndConnectsLuckPerms() throws Exception {
        // With no settings the plug-in writes its defaults, whose hook is LuckPerms.
        start();
        File folder = new File(root, "plugins/HiveAntiSwear");
        assertEquals(List.of("kurva", "geci"), YamlConfiguration.loadConfiguration(new File(folder, "config.yml")).getStringList("Settings.BadWords"));
        assertEquals("&cSzerverünkön nem engedélyezett a hírdetés!",
                YamlConfiguration.loadConfiguration(new File(folder, "messages.yml")).getString("HirdetesNotAllowed"));
        assertTrue(console().contains("LuckPerms felismerve és összekötve."));
        // hirdetes is filled from the Advertisement list of the default config.
        assertEquals(List.of("discord.gg", "play.example.hu"), plugin.hirdetes);
        assertTrue(server.getPluginManager().isPluginEnabled("HiveAntiSwear"));
    }

    @Test
    void anUnknownHookDisablesThePlugin() throws Exception {
        start("hook: GroupManager");
        // An unsupported hook makes the plug-in disable itself during enable, after which its
        // command gets the server's unknown-command reply.
        assertTrue(console().contains("Nincs bent Permission plugin ezért a plugin leáll!"));
        assertFalse(server.getPluginManager().isPluginEnabled("HiveAntiSwear"));
        server.dispatch("hiveantiswear reload");
        assertTrue(console().contains("Unknown command"));
    }

    @Test
    void theUpdateCheckAtStartLogsItsOutcome() throws Exception {
        start();
        // The update check runs in the background and may end in a new version, the current one or
        // an error, so any of the three log lines passes.
        await("Új verzió elérhető", "A legfrissebb verzió van telepítve.", "Hiba a frissítések keresése közben");
    }

    @Test
    void chatWithListedWordsIsCancelledWithOneWebhookPerCategory() throws Exception {
        start("WebhookUrl: " + url + "/chat");
        server.dispatch("join Bob default");
        // The message hits a BadWords entry and an advertisement entry, so the chat is cancelled
        // (no "<Bob>" line), both refusal messages are shown, and one post is sent per category: 2
        // in all.
        server.dispatch("chat Bob hello kurva discord.gg");
        assertFalse(console().contains("<Bob>"));
        assertTrue(console().contains(SWEARING));
        assertTrue(console().contains("§cSzerverünkön nem engedélyezett a hírdetés!"));
        assertEquals(2, posts().size());
        // A clean message goes through and adds no post.
        server.dispatch("chat Bob hello");
        assertTrue(console().contains("<Bob> hello"));
        assertEquals(2, posts().size());
    }

    @Test
    void theWebhookReportsThePlayerRankAndMessage() throws Exception {
        start("WebhookUrl: " + url + "/chat");
        server.dispatch("join Bob default");
        // Matching ignores case: "Kurva" in the message is reported under its listed form "kurva",
        // while the message itself is sent as typed.
        server.dispatch("chat Bob Hello Kurva");
        Map<String, Object> embed = embed(posts().get(0));
        assertEquals("Bob", embed.get("Név"));
        // The offline-mode UUID that Player derives from the name.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(UTF_8)).toString(), embed.get("UUID"));
        assertEquals("default", embed.get("Rang"));
        assertEquals("Chat", embed.get("Típus"));
        assertEquals("Káromkodás", embed.get("Kategória"));
        assertEquals("kurva", embed.get("Kulcsszavak"));
        assertEquals("Hello Kurva", embed.get("Üzenet"));
        // Chat reports are red, 0xFF0000; command reports use 0xFF8800.
        assertEquals(0xFF0000L, embed.get("color"));
        assertTrue(posts().get(0).startsWith("POST /chat "));
        assertFalse(console().contains("Nem sikerült csatlakozni a webhookhoz"));
    }

    @Test
    void withPermissionsExTheRankComesThroughVault() throws Exception {
        // With PermissionsEx the rank comes from the Vault Permission service, here the vip group
        // given on join.
        start("hook: PermissionsEx", "WebhookUrl: " + url + "/chat");
        server.dispatch("join Bob vip");
        server.dispatch("chat Bob geci");
        assertTrue(console().contains("PermissionsEx felismerve és összekötve."));
        assertEquals("vip", embed(posts().get(0)).get("Rang"));
    }

    @Test
    void anEmptyWebhookUrlPostsNothing() throws Exception {
        start();
        server.dispatch("join Bob default");
        // With no WebhookUrl set, the plug-in only notes it on the console; the message is still
        // refused and nothing is posted.
        server.dispatch("chat Bob kurva");
        assertTrue(console().contains("Nincs beállítva Webhook URL."));
        assertTrue(console().contains(SWEARING));
        assertTrue(posts().isEmpty());
    }

    @Test
    void signWordsAreMaskedAndReported() throws Exception {
        start("WebhookUrl: " + url + "/chat");
        server.dispatch("join Bob default");
        // The text splits at '|' into "Szia Politika" and " ok"; the 8-letter "Politika" becomes 8
        // asterisks, the sign is kept with the masked line, and the report joins the lines with a
        // newline.
        server.dispatch("sign Bob Szia Politika| ok");
        assertTrue(console().contains("Bob's sign: Szia ********| ok"));
        assertTrue(console().contains("§cSzerverünkön nem engedélyezett a politizálás!"));
        Map<String, Object> embed = embed(posts().get(0));
        assertEquals("Tábla", embed.get("Típus"));
        assertEquals("Szia ********\n ok", embed.get("Üzenet"));
    }

    @Test
    void aWebhookThatNeverAnswersDoesNotHangTheServer() throws Exception {
        // The socket accepts connections into its backlog but never reads or answers, so a webhook
        // post to it gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            start("WebhookUrl: http://127.0.0.1:" + silent.getLocalPort() + "/chat");
            server.dispatch("join Bob default");
            // Fails if the two dispatches together take longer than 30 seconds; both refusals must
            // still show afterwards.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                server.dispatch("sign Bob kurva");
                server.dispatch("command Bob /op Bob");
            });
            assertTrue(console().contains("Bob's sign: *****"));
            assertTrue(console().contains("feketelistán"));
        }
    }

    @Test
    void whitelistedPlayersPass() throws Exception {
        // A whitelisted player passes the chat, sign and command checks, and nothing is posted.
        start("WebhookUrl: " + url + "/chat", "Whitelisted-Players: [Bob]");
        server.dispatch("join Bob default");
        server.dispatch("chat Bob hello kurva");
        server.dispatch("sign Bob kurva");
        server.dispatch("command Bob /op Bob");
        assertTrue(console().contains("<Bob> hello kurva"));
        assertTrue(console().contains("Bob's sign: kurva"));
        assertFalse(console().contains("feketelistán"));
        assertTrue(posts().isEmpty());
    }

    @Test
    void aBlacklistedCommandIsRefusedAndReported() throws Exception {
        start("WebhookUrl: " + url + "/chat");
        server.dispatch("join Bob default");
        // Upper-case /OP is still refused, so the blacklist match ignores case; the cancelled
        // event keeps the server from running the command, hence no unknown-command reply.
        server.dispatch("command Bob /OP Bob");
        assertTrue(console().contains("[to Bob] §7[§6Hive§eAntiSwear§7] §cEz a parancs a feketelistán van!"));
        assertFalse(console().contains("Unknown command"));
        Map<String, Object> embed = embed(posts().get(0));
        // Parancs holds the first word as typed, Teljes parancs the whole line.
        assertEquals("/OP", embed.get("Parancs"));
        assertEquals("/OP Bob", embed.get("Teljes parancs"));
        assertEquals(0xFF8800L, embed.get("color"));
        assertTrue(posts().get(0).startsWith("POST /chat "));
        assertTrue(console().contains("A parancs webhook sikeresen elküldve."));
    }

    @Test
    void theCommandLogGoesToItsOwnChannelWhenSwitchedOn() throws Exception {
        // Command-log is given as a flow map; with send-to-different-channel true, the command
        // report goes to its own /commands URL instead of /chat.
        start("WebhookUrl: " + url + "/chat",
                "Command-log: {send-to-different-channel: true, WebhookUrl: '" + url + "/commands'}");
        server.dispatch("join Bob default");
        server.dispatch("command Bob /pl");
        assertTrue(posts().get(0).startsWith("POST /commands "));
    }

    @Test
    void adminsAreToldAboutUpdatesOnJoin() throws Exception {
        start();
        server.dispatch("join Bob default");
        // Admin joins in group admin with the hiveantiswear.reload permission; only such players
        // get the update notice, so Bob is told nothing.
        server.dispatch("join Admin admin hiveantiswear.reload");
        await("[to Admin] §7[§6Hive§eAntiSwear§7] §eElérhető egy új verzió",
                "[to Admin] §7[§6Hive§eAntiSwear§7] §eA legfrissebb verziót használod",
                "[to Admin] §7[§6Hive§eAntiSwear§7] §cHiba a frissítések keresése közben");
        assertFalse(console().contains("[to Bob]"));
    }

    @Test
    void reloadRereadsTheConfigAndMessages() throws Exception {
        start();
        File folder = new File(root, "plugins/HiveAntiSwear");
        // Overwrites both files after enable; the reload must pick up the new webhook URL and the
        // Advertisement list that feeds hirdetes, and "&aKész" is shown as "§aKész".
        Files.writeString(new File(folder, "config.yml").toPath(),
                "Settings:\n  WebhookUrl: " + url + "/new\n  Advertisement: [szerver.hu]\n");
        Files.writeString(new File(folder, "messages.yml").toPath(), "ConfigReloaded: '&aKész'\n");
        server.dispatch("hiveantiswear reload");
        assertTrue(console().contains("§aKész"));
        assertEquals(url + "/new", plugin.webhookUrl);
        assertEquals(List.of("szerver.hu"), plugin.hirdetes);
    }

    @Test
    void reloadAnswersNoPermissionUsageAndWrongArgument() throws Exception {
        start();
        server.dispatch("join Bob default");
        server.dispatch("join Admin admin hiveantiswear.reload");
        // Bob lacks hiveantiswear.reload, while Admin has it but first gives no argument and then
        // an unknown one, so none of the three lines reloads.
        server.dispatch("command Bob /hiveantiswear reload");
        server.dispatch("command Admin /hiveantiswear");
        server.dispatch("command Admin /hiveantiswear reset");
        assertTrue(console().contains("[to Bob] §7[§6Hive§eAntiSwear§7] §cEhhez nincs jogod!"));
        assertTrue(console().contains("[to Admin] §7[§6Hive§eAntiSwear§7] §cHasználat » /hiveantiswear reload"));
        assertTrue(console().contains("[to Admin] §7[§6Hive§eAntiSwear§7] §cHibás argument!"));
        assertFalse(console().contains("Konfiguráció sikeresen újratöltve!"));
    }

    @Test
    void tabCompletionOffersReloadWithThePermissionOnly() throws Exception {
        start();
        server.dispatch("join Bob default");
        server.dispatch("join Admin admin hiveantiswear.reload");
        // The trailing space leaves an empty last argument: "/hiveantiswear " gives args [""], and
        // "/hiveantiswear reload " gives ["reload", ""], for which nothing is offered.
        server.dispatch("tab Admin /hiveantiswear ");
        server.dispatch("tab Bob /hiveantiswear ");
        server.dispatch("tab Admin /hiveantiswear reload ");
        assertEquals(List.of("Admin's suggestions: [reload]", "Bob's suggestions: []", "Admin's suggestions: []"),
                console().lines().filter(line -> line.contains("suggestions")).toList());
    }

    @Test
    void disableSavesMessagesAndConfig() throws Exception {
        start();
        File folder = new File(root, "plugins/HiveAntiSwear");
        // Both files are deleted, so the assertions pass only if disabling writes them again.
        new File(folder, "messages.yml").delete();
        new File(folder, "config.yml").delete();
        server.stop();
        assertEquals("&cEz a parancs a feketelistán van!",
                YamlConfiguration.loadConfiguration(new File(folder, "messages.yml")).getString("CommandBlacklisted"));
        assertEquals("LuckPerms", YamlConfiguration.loadConfiguration(new File(folder, "config.yml")).getString("Settings.hook"));
    }

    @Test
    void versionsCompareNumericallyPartByPart() throws Exception {
        start();
        // isNewerVersion(a, b) is true when b is newer than a, comparing each dot-separated part
        // as a number: 10 beats 9 in 1.10 against 1.9, and 1.2.0 does not count as newer than 1.2.
        assertTrue(plugin.isNewerVersion("1.2", "1.2.1"));
        assertFalse(plugin.isNewerVersion("1.2.1", "1.2"));
        assertTrue(plugin.isNewerVersion("1.9", "1.10"));
        assertFalse(plugin.isNewerVersion("1.2", "1.2.0"));
    }

    @Test
    void hexColoursNeedSixDigits() throws Exception {
        start();
        Event event = new Event(plugin);
        // Accepts six hex digits with or without '#' and in either case; the three-digit short
        // form "#FFF" is rejected.
        assertEquals(0xFF8800, event.hexToColor("#FF8800"));
        assertEquals(0xFF8800, event.hexToColor("ff8800"));
        assertThrows(IllegalArgumentException.class, () -> event.hexToColor("#FFF"));
    }
}
