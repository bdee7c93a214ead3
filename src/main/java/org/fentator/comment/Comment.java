/*
 * Holds a located comment (text, author UUID, world, coordinates, facing angles, pin flag and
 * creation time) as the base that the public, permission and private kinds extend. The base
 * reports type ERR and lets no one read. Subclasses override getType and canRead. The shown
 * subclasses keep removal rights, sort order and the static show/teleport check from here.
 */
package org.fentator.comment;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.bukkit.entity.Player;

public abstract class Comment  implements Comparable<Comment>{

    protected String comment;
    /**
     * Author's UUID: permission-comment readers and canSeeShowTp compare it with a player's UUID.
     */
    protected UUID uuid;
    public String worldname;
    /**
     * Set only in the constructor; sorting and the text form rely on it.
     */
    private long id;
    protected double x, y, z;
    protected float yaw, pitch;
    /**
     * Built from the epoch-millisecond date given to the constructor; getTime returns that same
     * number and getDate formats it.
     */
    protected Timestamp time;
    protected boolean pinned ;
    
    
    public Comment(boolean pinned,long date, long id, UUID uuid,String comment,String worldname, double x, double y, double z, float yaw, float pitch) {
        this.pinned = pinned;
        this.comment = comment;
        this.worldname = worldname;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.id = id;
        this.time = new Timestamp(date);
        this.uuid = uuid;        
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // Subclasses prepend their own fields, so a permission comment prints as " PermissionNode:
        // node ID: 5 Type: PERMISSION ...".
        sb.append(" ID: " + this.id);
        sb.append(" Type: " + this.getType());
        sb.append(" Pinned: " + this.pinned);
        sb.append(" Time: " + this.getDate());
        sb.append(" World: " + this.worldname);
        sb.append(" [X,Y,Z]{yaw,pitch}: [" + this.x + "," + this.y + "," + this.z + "]{"
                + this.yaw + "," + this.pitch + "} ");
        sb.append(" Comment: " + this.comment);
        return sb.toString();
    }
    
    
    public CommentType getType() {
        // Fallback for the base class; each shown subclass returns its own constant instead.
        return CommentType.ERR;
    }

    public boolean isPinned() {
        return pinned;
    }
    
    public String getStringPinned() {
        if (pinned){
            return "true";
        }
        else {
            return "false";
        }
    }

    public void setPinned(boolean p) {
        this.pinned = p;
    }

    public long getID() {
        return this.id;
    }

    /**
     * Denies by default. The world argument is the reader's world, which subclasses compare with
     * the comment's world.
     */
    public boolean canRead(Player player, String worldname) {
        return false;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWorldname() {
        return worldname;
    }

    public void setWorldname(String worldname) {
        this.worldname = worldname;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
    
    public String getDate()
    {
        // A new formatter is built on each call.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Uses the JVM's default time zone, so the same stored time can print differently on
        // servers set to other zones.
        return format.format(this.time.getTime());
    }
    
    public long getTime()
    {
        return this.time.getTime();
    }

    public UUID getUUID() {
        return uuid;
    }

    // Pinned comments sort after unpinned ones; otherwise higher IDs come first.
    @Override
    public int compareTo(Comment o) {
        // Example: unpinned ID 7 against unpinned ID 3 gives Long.compare(3, 7) = -1, so 7 sorts
        // first. Pinned against unpinned returns 1 whatever the IDs.
        if (this.isPinned()&&!o.isPinned()){
            return 1;
        }
        if (o.isPinned()&&!this.isPinned()){
            return -1;
        }
        return Long.compare(o.getID(), this.getID());
    }

    public boolean canRemove(Player senderPlayer) {
        // Only players with alqcomment.mod.world who stand in the comment's own world pass; being
        // the author is not enough here.
        if (senderPlayer.getWorld().getName().equals(this.getWorldname()) && senderPlayer.hasPermission("alqcomment.mod.world")) return true;
        return false;
    }
    
    /**
     * Only permission and private comments can pass. A permission comment needs its node or
     * authorship; a private one needs the player on its receiver list, so an author left off the
     * list fails. The world is not checked, and every other kind returns false.
     */
    public static boolean canSeeShowTp(Comment c,Player p){
        if (c instanceof PermissionComment){
            if (p.hasPermission(((PermissionComment)c).getPermissionNode())||c.getUUID().equals(p.getUniqueId())){
                return true;
            }
            return false;
        }
        if (c instanceof PrivateComment){
            return ((PrivateComment)c).isSendee(p.getUniqueId());
        }
        return false;
    }
    
    
}
