// Stand-in for the PlotSquared API: an online player as a plot sees them.
package com.intellectualcrafters.plot.object;

import java.util.UUID;

public class PlotPlayer {
    private final UUID uuid;

    public PlotPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
