// Stand-in for the PlotSquared API: finds the plot whose region holds a block.
package com.intellectualcrafters.plot.api;

import com.intellectualcrafters.plot.PS;
import com.intellectualcrafters.plot.object.Plot;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlotAPI {
    public Plot getPlot(Player player) {
        return getPlot(player.getLocation());
    }

    public Plot getPlot(Location location) {
        if (location.getWorld() == null)
            return null;
        for (Plot plot : PS.get().getPlots())
            if (plot.contains(location))
                return plot;
        return null;
    }
}
