// Stand-in for Vault's Permission service, which no registry here serves: only the member the plug-in calls.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {

    public abstract String getPrimaryGroup(Player player);
}
