// Stand-in for the PlotSquared API: a plot in one world, its owner, the players added to it and
// its regions.
package com.intellectualcrafters.plot.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Plot {
    private final String world;
    private final UUID owner;
    private final Set<UUID> added;
    private final List<RegionWrapper> regions;

    public Plot(String world, UUID owner, Set<UUID> added, List<RegionWrapper> regions) {
        this.world = world;
        this.owner = owner;
        this.added = added;
        this.regions = regions;
    }

    public boolean isOwner(UUID uuid) {
        return owner.equals(uuid);
    }

    /** The owner counts as added. */
    public boolean isAdded(UUID uuid) {
        return isOwner(uuid) || added.contains(uuid);
    }

    public List<RegionWrapper> getRegions() {
        return regions;
    }

    public boolean contains(Location location) {
        if (!location.getWorld().getName().equals(world))
            return false;
        for (RegionWrapper region : regions)
            if (region.isIn((int) Math.floor(location.getX()), (int) Math.floor(location.getZ())))
                return true;
        return false;
    }

    public List<PlotPlayer> getPlayersInPlot() {
        List<PlotPlayer> inside = new ArrayList<>();
        for (Player p : Bukkit.getServer().getOnlinePlayers())
            if (contains(p.getLocation()))
                inside.add(new PlotPlayer(p.getUniqueId()));
        return inside;
    }
}
