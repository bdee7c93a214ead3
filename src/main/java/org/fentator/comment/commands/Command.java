package org.fentator.comment.commands;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * An abstract parent class for commands
 */
abstract class Command {
    Player senderPlayer;
    String[] args;
    CommandSender sender;
    String cmd;

    /**
     * 
     * @param sender
     *            The sender of the command
     * @param args
     *            The arguments of the command
     * @param cmd
     *            The command itself
     */
    public Command(final CommandSender sender, final String[] args,
            final String cmd) {
        // senderPlayer is null when the sender is not an online player, such as the console; every
        // later use of senderPlayer assumes a player sent the command.
        this.senderPlayer = Bukkit.getPlayer(sender.getName());
        this.sender = sender;
        this.args = args;
        this.cmd = cmd;
    }

    /**
     * A method to get a player's UUID
     * 
     * @param playername
     *            A player's name
     * @return A UUID associated with the player, or null if no UUID associated
     *         to the player.
     */
    public UUID getUUIDfromString(final String playername) {
        // An online exact-name match comes first. Otherwise the offline lookup is used, and
        // hasPlayedBefore() turns names never seen on this server into null.
        OfflinePlayer player = Bukkit.getPlayerExact(playername);
        if (player == null) {
            player = Bukkit.getOfflinePlayer(playername);
        }
        return ((player != null) && player.hasPlayedBefore())
                ? player.getUniqueId() : null;
    }

    /**
     * 
     * @param str
     *            the string to check whether it is a number
     * @return whether the string is only numbers
     */
    public static boolean isNumeric(final String str) {
        // True only for one or more ASCII digits. "", "-1" and "1.5" give false.
        return str.matches("^[0-9]+$");
    }
}
