/*
 * Listens for comment creation and messages players in the comment's world who can read it, stand
 * near it and are not ignoring notifications. When the plugin reports PlotSquared support, worlds
 * with plot areas are skipped and left to the plot hook. Radius and the on/off switch can be
 * changed at run time.
 */
package org.fentator.comment;

import com.intellectualcrafters.plot.PS;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class Notifier implements Listener{

    int radius = 150;
    boolean enabled = true;
    
    public Notifier(){
    }
    
    @EventHandler(priority = EventPriority.NORMAL)
    public void onCommentMade(CommentCreatedEvent e){
        if (!enabled || e.isCancelled()) return;
        if (AlqCommentPlugin.instance.isP2()){
            if (PS.get().hasPlotArea(e.getComment().getWorldname())) return;
        }
        World world = Bukkit.getWorld(e.getComment().getWorldname());
        for (Player p : world.getPlayers()){
            if (e.getComment().canRead(p, world.getName())){
                if (!AlqCommentPlugin.ignoringNotifications.contains(p.getUniqueId()))
                    if (isInRadius(this.radius,p.getLocation(),e.getComment().getX(),e.getComment().getZ()))
                        AlqCommentPlugin.messagePlayer(p, "A new comment has been made in your area! Do '/readcomments' to see it!");
            }
        }
    }
    
    /**
     * Tests a square, not a circle, and ignores Y. With range 150, a player offset by 140 in both
     * X and Z is inside though about 198 blocks away. An offset of exactly 150 is outside because
     * the test is strict.
     */
    private boolean isInRadius(int range, Location location, double x, double z) {
        double locX = location.getX();
        double locZ = location.getZ();
        if (Math.abs(locX-x)<range&&Math.abs(locZ-z)<range) return true;
        return false;
    }
    
    public void setEnabled(boolean e){
        this.enabled = e;
    }
    
    public void setRadius(int r){
        this.radius = r;
    }
    
    public boolean isEnabled()
    {
        return this.enabled;
    }
}
