/*
 * A comment anyone can read in its own world. Reading it from another world needs alqcomment.admin
 * or alqcomment.showallworlds.
 */
package org.fentator.comment;

import java.util.UUID;

import org.bukkit.entity.Player;

public class PublicComment extends Comment {

    final CommentType type = CommentType.PUBLIC;

    public PublicComment(boolean pinned, long date, long id, UUID uuid, String comment, String worldname, double x, double y, double z, float yaw, float pitch) {
        super(pinned, date, id, uuid, comment, worldname, x, y, z, yaw, pitch);
    }

    @Override
    public boolean canRead(Player player, String worldname) {
        // Compares the comment's world with the world passed in by the caller, not with the
        // player's own world.
        if (!this.worldname.equals(worldname)) {
            if (!player.hasPermission("alqcomment.admin")) {
                if (!player.hasPermission("alqcomment.showallworlds")) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public CommentType getType() {
        return CommentType.PUBLIC;
    }
}
