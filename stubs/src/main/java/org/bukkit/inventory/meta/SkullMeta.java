// A stand-in for the server's API (Spigot 1.12, CraftBukkit, ProtocolLib, authlib), written for this plug-in: not the server.
package org.bukkit.inventory.meta;

import com.mojang.authlib.GameProfile;

/** A player head's meta; like the server's own, it keeps the textured profile in a field. */
public class SkullMeta extends ItemMeta {
    private GameProfile profile;

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }
}
