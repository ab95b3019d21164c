// Stand-in for Bukkit's BukkitRunnable: an asynchronous task runs on a thread of its own.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskAsynchronously(JavaPlugin plugin) {
        new Thread(this, plugin.getDescription().getName() + " async task").start();
    }
}
