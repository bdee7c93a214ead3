/*
 * Ties comments to PlotSquared plots. On creation it cancels comments the player's world or plot
 * rules forbid, and tells added players standing in the plot. Entering a plot reports how many
 * comments it holds. Static helpers decide visibility, reading, removal and teleporting from the
 * player's current plot, the plot at the comment's location and a readall flag. canShow and canTP
 * both reduce to canSee with readall set, and getAllowedComments filters a map by canSee. Every
 * plot lookup goes through the one static PlotAPI instance.
 */
package org.fentator.comment;

import com.intellectualcrafters.plot.PS;
import com.intellectualcrafters.plot.api.PlotAPI;
import com.intellectualcrafters.plot.object.Plot;
import com.intellectualcrafters.plot.object.PlotPlayer;
import com.intellectualcrafters.plot.object.RegionWrapper;
import com.plotsquared.bukkit.events.PlayerEnterPlotEvent;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PlotSquaredHook implements Listener {

    AlqCommentPlugin acp;
    static PlotAPI pa = new PlotAPI();

    public PlotSquaredHook(AlqCommentPlugin alqCommentPlugin) {
        this.acp = alqCommentPlugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onCommentMade(CommentCreatedEvent e) {
        Player p = e.getPlayer();
        // In a world without plot areas, the only check is the per-world permission
        // alqcomment.p2.other.<world>. If it passes, no plot players are notified.
        if (!PS.get().hasPlotArea(p.getWorld().getName())) {
            if (!p.hasPermission("alqComment.p2.other." + p.getWorld().getName())) {
                AlqCommentPlugin.messagePlayer(p, "To comment on other worlds you need 'alqcomment.p2.other." + p.getWorld().getName() + "' permission!");
                e.setCancelled(true);
            }
            return;
        }
        // Plot under the player, or null when the player stands outside every plot.
        Plot plot = pa.getPlot(p);
        if (plot == null) {
            if (!p.hasPermission("alqcomment.p2.out")) {
                AlqCommentPlugin.messagePlayer(p, "To comment outside plots you need 'alqcomment.p2.out' permission!");
                e.setCancelled(true);
            }
            return;
        }
        if (!plot.isAdded(p.getUniqueId()) && !p.hasPermission("alqcomment.p2.all")) {
            AlqCommentPlugin.messagePlayer(p, "To comment on this plot, you need to be added or have 'alqcomment.p2.all' permission!");
            e.setCancelled(true);
            return;
        }
        // Tells each player inside the plot who is added to it and not ignoring notifications; the
        // author is included when added.
        for (PlotPlayer pp : plot.getPlayersInPlot()) {
            if (plot.isAdded(pp.getUUID())) {
                if (!AlqCommentPlugin.isIgnoring(pp.getUUID())) {
                    AlqCommentPlugin.messagePlayer(Bukkit.getPlayer(pp.getUUID()), "There is a new comment on this plot! Do '/readcomments -p' to read comments from this plot!");
                }
            }
        }
    }

    @EventHandler
    public void onPlotEntered(PlayerEnterPlotEvent e) {
        if (AlqCommentPlugin.ignoringNotifications.contains(e.getPlayer().getUniqueId())) {
            return;
        }
        Player p = e.getPlayer();
        // Zero comments sends nothing, and one uses the singular message.
        int commentsCount = acp.getCommentCountInTheArea(e.getPlot(), p, p.getWorld().getName());
        if (commentsCount > 1) {
            AlqCommentPlugin.messagePlayer(p, "There are " + commentsCount + " comments on this plot!");
        }
        if (commentsCount == 1) {
            AlqCommentPlugin.messagePlayer(p, "There is 1 comment on this plot!");
        }
    }

    /**
     * Lets canRead run silently when notify is false.
     */
    private static void messagePlayer(Player p, boolean notify, String msg) {
        if (notify) {
            AlqCommentPlugin.messagePlayer(p, msg);
        }
    }

    /**
     * Builds a new map keyed by comment ID and leaves the given map unchanged.
     */
    public static HashMap<Long, Comment> getAllowedComments(Player senderPlayer, boolean readall, HashMap<Long, Comment> comments) {
        HashMap<Long, Comment> allowedComments = new HashMap<Long, Comment>();
        for (Comment c : comments.values()) {
            if (canSee(senderPlayer, readall, c)) {
                allowedComments.put(c.getID(), c);
            }
        }
        return allowedComments;
    }

    /**
     * Coordinates are floored to the block they stand on, so x = -0.5 is tested as block -1.
     */
    public static boolean isInside(Plot plot, Comment c) {
        for (RegionWrapper rw : plot.getRegions()) {
            if (rw.isIn((int) Math.floor(c.getX()), (int) Math.floor(c.getZ()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plot owner may remove any comment located in the plot they stand in. Everywhere else, the
     * comment's own canRemove rule decides.
     */
    public static boolean canRemove(Player p, Comment c) {
        Plot plot = pa.getPlot(p);
        if (plot == null) {
            return c.canRemove(p);
        }
        if (isInside(plot, c)) {
            if (plot.isOwner(p.getUniqueId()) || c.canRemove(p)) {
                return true;
            }
            return false;
        }
        return c.canRemove(p);
    }

    /**
     * Starts from the comment's canRead. In a world without plot areas, it then only needs
     * alqcomment.p2.other.<comment world>. In plot worlds it compares the player's plot with the
     * plot at the comment's location.
     */
    private static boolean canSee(Player p, boolean readall, Comment c) {
        if (!c.canRead(p, p.getWorld().getName())) {
            return false;
        }
        if (!PS.get().hasPlotArea(p.getWorld().getName())) {
            if (!p.hasPermission("alqcomment.p2.other." + c.getWorldname())) {
                return false;
            }
            return true;
        }
        Location loc = new Location(Bukkit.getWorld(c.getWorldname()), c.getX(), c.getY(), c.getZ());
        Plot pPlot = pa.getPlot(p);
        Plot cPlot = pa.getPlot(loc);
        // Player outside any plot: a comment also outside plots goes to isSenderP2outP2readall
        // whatever readall is. A comment inside a plot needs readall plus authorship or
        // alqcomment.p2.all.
        if (pPlot == null) {
            if (cPlot == null) {
                return isSenderP2outP2readall(p, c);
            }
            if (c.getUUID().equals(p.getUniqueId())) {
                return readall;
            }
            if (p.hasPermission("alqcomment.p2.all")) {
                return readall;
            }
            return false;
        }
        // Player in a plot but comment outside all plots: only readall can make it visible.
        if (cPlot == null) {
            if (readall) {
                return isSenderP2outP2readall(p, c);
            }
            return false;
        }
        // Same plot: readall switches to the outside-plot rule. So an added player without p2.out
        // or p2.all sees the comment when readall is false but not when it is true.
        if (cPlot.equals(pPlot)) {
            if (readall) {
                return isSenderP2outP2readall(p, c);
            }
            if (c.getUUID().equals(p.getUniqueId())) {
                return true;
            }
            if (cPlot.isAdded(p.getUniqueId())) {
                return true;
            }
            if (p.hasPermission("alqcomment.p2.all")) {
                return true;
            }
            if (p.hasPermission("alqcomment.admin") || p.hasPermission("alqcomment.mod")) {
                return true;
            }
            return false;
        }
        // Different plots, e.g. player in plot A and comment in plot B: false unless readall.
        if (readall) {
            return isSenderP2outP2readall(p, c);
        }
        return false;
    }

    private static boolean isSenderP2outP2readall(Player p, Comment c) {
        if (c.getUUID().equals(p.getUniqueId())) {
            return true;
        }
        if (p.hasPermission("alqcomment.p2.out")) {
            return true;
        }
        if (p.hasPermission("alqcomment.p2.all")) {
            return true;
        }
        return false;
    }

    /**
     * Reports denials to the player when notify is set. Returns true only for players added to the
     * given plot, or readall for non-added holders of alqcomment.p2.all. A null plot or a world
     * without plot areas gives false.
     */
    public static boolean canRead(Plot plot, Player p, Comment c, boolean notify, boolean readall) {
        if (!c.canRead(p, p.getWorld().getName())) {
            messagePlayer(p, notify, "You are not allowed to read this comment!");
            return false;
        }
        if (!PS.get().hasPlotArea(p.getWorld().getName())) {
            messagePlayer(p, notify, "You are not in a plot world! You need 'alqcomment.p2.other' permission!"
                    + " However you should not be able to see this message. Please contact server administrator/plugin developer and"
                    + " give him this error code: 1");
            return false;
        }
        if (plot == null) {
            if (!p.hasPermission("alqcomment.p2.out")) {
                messagePlayer(p, notify, "You are not allowed to read this comment! You need 'alqcomment.p2.out'");
                return false;
            }
            return false;
        }
        if (!plot.isAdded(p.getUniqueId())) {
            if (!p.hasPermission("alqcomment.p2.all")) {
                messagePlayer(p, notify, "You are not allowed to read this comment! You need 'alqcomment.p2.all' or be added to the plot.");
                return false;
            }
            return readall;
        }
        return true;
    }

    public static boolean canTP(Player senderPlayer, Comment c) {

        return canShow(senderPlayer, c);
    }

    /**
     * Looks only at permissions and plot membership, not at any single comment.
     */
    public static boolean canSeeCommentsOn(Plot plot, Player player) {
        if (player.hasPermission("alqcomment.p2.all")) {
            return true;
        }
        if (player.hasPermission("alqcomment.admin") || player.hasPermission("alqcomment.mod")) {
            return true;
        }
        if (plot.isAdded(player.getUniqueId())) {
            return true;
        }
        return false;
    }

    /**
     * readall is fixed to true, so comments in other plots or outside plots can pass through
     * isSenderP2outP2readall.
     */
    public static boolean canShow(Player senderPlayer, Comment c) {
        return canSee(senderPlayer, true, c);
    }
}
