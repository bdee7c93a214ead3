/*
 * Carries a newly made comment and its author to Bukkit listeners, which may set the cancelled
 * flag to stop it. The constructor also logs the comment's text form to the console. Notifier
 * skips cancelled events, and PlotSquaredHook cancels comments it forbids.
 */
package org.fentator.comment;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CommentCreatedEvent extends Event{
    
    /**
     * Static so that getHandlers and getHandlerList, which Bukkit uses to register listeners,
     * return the same list.
     */
    private static final HandlerList handlers = new HandlerList();
    private Comment comment;
    private boolean cancelled;
    private Player player;
    
    public CommentCreatedEvent(Comment comment,Player player){
        this.player = player;
        this.comment = comment;
        Bukkit.getConsoleSender().sendMessage("Posting comment: " + comment.toString());
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public Comment getComment(){
        return this.comment;
    }
    
    public boolean isCancelled(){
        return this.cancelled;
    }
    
    public void setCancelled(boolean cancel){
        this.cancelled = cancel;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }

    public Player getPlayer() {
        return player;
    }
    
    
    
}
