// Stand-in for the Bukkit API: a flat world whose highest block is at y 64 everywhere.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final Server server;

    World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers())
            if (p.getWorld() == this)
                here.add(p);
        return here;
    }

    public Block getHighestBlockAt(Location location) {
        return new Block(64);
    }
}
