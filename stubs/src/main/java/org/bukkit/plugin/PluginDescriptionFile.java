// Stand-in for Bukkit's PluginDescriptionFile: the name, version, main class and commands of plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    public PluginDescriptionFile(Reader reader) {
        // No field is checked here, unlike Bukkit, which throws InvalidDescriptionException; a
        // missing version reads as "null". getCommands gives only the command names, not Bukkit's
        // map of their settings.
        Map<String, Object> yml = new Yaml().load(reader);
        name = (String) yml.get("name");
        version = String.valueOf(yml.get("version"));
        main = (String) yml.get("main");
        commands = yml.get("commands") instanceof Map<?, ?> map ? ((Map<String, ?>) map).keySet() : Set.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
