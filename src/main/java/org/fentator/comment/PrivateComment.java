/*
 * A comment addressed to a list of receiver UUIDs, which the constructor stores as given. Readers
 * must be on the list unless they hold alqcomment.admin. The list can be written out as UUIDs
 * joined by '|', which toString puts in front of the base text.
 */
package org.fentator.comment;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.entity.Player;

public class PrivateComment extends Comment {

    ArrayList<UUID> playerlist = new ArrayList<UUID>();

    public PrivateComment(boolean pinned, long date, long id, UUID uuid, String comment, String worldname, double x, double y, double z, float yaw, float pitch, ArrayList<UUID> playerlist) {
        super(pinned, date, id, uuid, comment, worldname, x, y, z, yaw, pitch);
        this.playerlist = playerlist;
    }

    @Override
    public boolean canRead(Player player, String worldname) {
        if (player.hasPermission("alqcomment.admin")) {
            return true;
        }
        // The author is not added to the list automatically, so an author missing from it cannot
        // read the comment without admin.
        if (getWorldname().equals(worldname) || player.hasPermission("alqcomment.showallworlds")) {
            return isSendee(player.getUniqueId());
        }
        return false;
    }

    @Override
    public CommentType getType() {
        return CommentType.PRIVATE;
    }

    /**
     * Example: receivers a and b give "a|b", and an empty list gives no text.
     */
    public String getSPlayerList() {
        StringBuilder sB = new StringBuilder();
        for (UUID uuid : this.playerlist) {
            sB.append(uuid + "|");
        }
        // drop the trailing separator
        if (sB.length() > 0) {
            sB.deleteCharAt(sB.length() - 1);
        }
        return sB.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" Receivers: " + this.getSPlayerList());
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Linear scan with UUID.equals, so duplicate entries in the list change nothing.
     */
    public boolean isSendee(UUID uuid) {
        for (UUID p : this.playerlist) {
            if (p.equals(uuid)) {
                return true;
            }
        }
        return false;
    }
}
