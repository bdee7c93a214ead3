// Stand-in for the Bukkit API: a block, known here only by its height.
package org.bukkit.block;

public class Block {
    private final int y;

    public Block(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }
}
