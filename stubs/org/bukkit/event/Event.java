// Stand-in for the Bukkit API: something that happened, handed to the listeners that take it.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
