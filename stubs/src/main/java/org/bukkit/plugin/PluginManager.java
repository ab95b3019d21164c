// Stand-in for Bukkit's PluginManager: which plug-ins are enabled, and the listeners' @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Set<String> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Method method, JavaPlugin plugin) {
    }

    /** Counts a plug-in that the server stands in for as enabled. */
    public void enable(String name) {
        enabled.add(name);
    }

    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin.getDescription().getName());
        plugin.onEnable();
    }

    /**
     * Unlike Bukkit, disabling leaves the plug-in's event handlers registered, so callEvent still
     * reaches them.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin.getDescription().getName())) {
            plugin.onDisable();
        }
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Bukkit also takes non-public handler methods. Here EventHandler priority and
            // ignoreCancelled are ignored, so handlers run in registration order and still receive
            // cancelled events.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    /** Calls every handler that takes this event; what a handler throws is logged, as the server does. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + handler.plugin().getDescription().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
