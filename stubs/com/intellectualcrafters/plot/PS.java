// Stand-in for the PlotSquared API, which no registry here serves: the worlds that have a plot
// area and the plots in them, as the stand-in server's console lines set them up.
package com.intellectualcrafters.plot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellectualcrafters.plot.object.Plot;

public class PS {
    private static PS instance;
    private final Set<String> plotAreas = new HashSet<>();
    private final List<Plot> plots = new CopyOnWriteArrayList<>();

    public static PS get() {
        return instance;
    }

    public static void set(PS ps) {
        instance = ps;
    }

    public boolean hasPlotArea(String world) {
        return plotAreas.contains(world);
    }

    public void addPlotArea(String world) {
        plotAreas.add(world);
    }

    public List<Plot> getPlots() {
        return plots;
    }
}
