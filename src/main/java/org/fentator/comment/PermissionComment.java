/*
 * A comment limited to holders of a permission node, which is given at construction and added in
 * front of the text form.
 */
package org.fentator.comment;

import java.util.UUID;

import org.bukkit.entity.Player;

public class PermissionComment extends Comment{
    private String permissionNode;

    public PermissionComment(boolean pinned,long date, long id, UUID uuid,String comment,String worldname,String permissionNode, double x, double y, double z, float yaw, float pitch) {
        super(pinned,date, id, uuid,comment,worldname, x, y, z, yaw, pitch);
        this.permissionNode = permissionNode;
    }

    @Override
    public boolean canRead(Player player, String worldname) {

        // The author and alqcomment.admin holders read it from anywhere. Everyone else needs the
        // node plus either the same world or alqcomment.showallworlds.
        if (player.getUniqueId().equals(this.uuid)||player.hasPermission("alqcomment.admin")){ return true;}
        if ((getWorldname().equals(worldname) || player.hasPermission("alqcomment.showallworlds"))&&player.hasPermission(this.permissionNode)) return true;
        return false;
    }

    public String getPermissionNode() {
        return permissionNode;
    }
    
    @Override
    public CommentType getType() {
        return CommentType.PERMISSION;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(" PermissionNode: " + this.permissionNode);
        sb.append(super.toString());
        return sb.toString();
    }
}
