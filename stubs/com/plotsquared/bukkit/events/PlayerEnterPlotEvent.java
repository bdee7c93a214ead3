// Stand-in for the PlotSquared API: fired when a player steps into a plot.
package com.plotsquared.bukkit.events;

import com.intellectualcrafters.plot.object.Plot;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerEnterPlotEvent extends Event {
    /**
     * Unlike the PlotSquared event, this class has no static getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Plot plot;

    public PlayerEnterPlotEvent(Player player, Plot plot) {
        this.player = player;
        this.plot = plot;
    }

    public Player getPlayer() {
        return player;
    }

    public Plot getPlot() {
        return plot;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
}
