// Stand-in for the PlotSquared API: a rectangle of blocks, its bounds included.
package com.intellectualcrafters.plot.object;

public class RegionWrapper {
    private final int minX, maxX, minZ, maxZ;

    public RegionWrapper(int minX, int maxX, int minZ, int maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    public boolean isIn(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
