/*
 * Turns a player's comment command into a stored comment at the player's current position and
 * facing. The first argument chooses the kind: the word public, a permission node starting with
 * alqcomment.read., or one or more comma-separated player names for a private comment. An optional
 * -p second argument asks for pinning. Each kind checks its own permission node and joins the
 * remaining arguments into the text. It then fires a CommentCreatedEvent that listeners may
 * cancel, and only after that saves through AlqCommentPlugin and reports the outcome to the
 * sender.
 */
package org.fentator.comment.commands;

import java.util.ArrayList;
import java.util.UUID;

import org.fentator.comment.AlqCommentPlugin;
import org.fentator.comment.CommentCreatedEvent;
import org.fentator.comment.PermissionComment;
import org.fentator.comment.PrivateComment;
import org.fentator.comment.PublicComment;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * All work happens in the constructor, so creating an instance runs the command once; there are no
 * other methods.
 */
public class CommentCommand extends Command {

    public CommentCommand(final CommandSender sender, final String[] args,
            final String cmd) {
        super(sender, args, cmd);

        boolean pinned = false;

        // sArg is the index where the comment text starts: 1 normally, 2 when args[1] is the -p
        // flag.
        int sArg = 1;
        // With fewer than two arguments there is no text to store, so the command returns without
        // any message.
        if (args.length >= 2) {

            if (args[1].equals("-p")) {
                if (sender.hasPermission("alqcomment.pin")) {
                    pinned = true;
                } else {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Permission node 'alqcomment.pin' missing. Comment is not pinned.");
                }
                // The flag is dropped from the text whether or not pinning was allowed, so a
                // denied -p never ends up inside the comment.
                sArg++;
            }
        } else {
            return;
        }

        // World and location are read once and shared by every comment kind below.
        final String senderWorld = this.senderPlayer.getWorld().getName();
        final Location senderLoc = this.senderPlayer.getLocation();
        final StringBuilder sB = new StringBuilder();

        // if public
        if (args[0].toLowerCase().equals("public")) {
            // if its public and player has permission
            if (!sender.hasPermission("alqcomment.public")) {
                AlqCommentPlugin.messagePlayer(this.senderPlayer,
                        "Permission node 'alqcomment.public' missing. You cannot make public comments.");
                return;
            }
            // Each word gets a trailing space, so public -p hello world gives sArg 2 and the text
            // 'hello world ' with a space at the end.
            for (int i = sArg; i < args.length; i++) {
                sB.append(args[i] + " ");
            }
            // The ID comes from AlqCommentPlugin.getID() and the timestamp is the system clock in
            // milliseconds.
            final PublicComment comment = new PublicComment(pinned,
                    System.currentTimeMillis(), AlqCommentPlugin.getID(),
                    this.senderPlayer.getUniqueId(), sB.toString(),
                    senderWorld, senderLoc.getX(), senderLoc.getY(),
                    senderLoc.getZ(), senderLoc.getYaw(), senderLoc.getPitch());
            final CommentCreatedEvent event = new CommentCreatedEvent(comment,
                    this.senderPlayer);
            // The event fires before saving; a cancelled comment is never saved and only a console
            // note is left, while saveComment returning false gives the sender a generic failure
            // message.
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                if (AlqCommentPlugin.saveComment(comment)) {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Comment with id " + comment.getID()
                                    + " successfully created!");
                } else {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Something went wrong. Contact plugin developer.");
                }
            } else {
                Bukkit.getConsoleSender()
                        .sendMessage("CommentCreatedEvent was cancelled. Sender: "
                                + sender.getName());
            }
            return;
        }

        // pList gathers the UUIDs of recipients and is used only by the two private-comment
        // branches.
        final ArrayList<UUID> pList = new ArrayList<>();

        // if there several playernames
        if (args[0].contains(",")) {
            if (!sender.hasPermission("alqcomment.private")) {
                AlqCommentPlugin.messagePlayer(this.senderPlayer,
                        "Permission node 'alqcomment.private' missing. You cannot make private comments.");
                return;
            }
            // Names that resolve to no player who has played before are reported and skipped, so
            // alpha,ghost gives a comment for alpha only; the lookup runs twice for each name that
            // is found.
            for (final String nickname : args[0].split(",")) {
                if (getUUIDfromString(nickname) != null) {
                    pList.add(getUUIDfromString(nickname));
                } else {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Playername '" + nickname + "' was not found!");
                }
            }
        } else {

            // if permission based comment
            if (args[0].toLowerCase().startsWith("alqcomment.read.")) {
                // if its permission based and player has the perm
                if (!sender.hasPermission("alqcomment.permmission")) {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Permission node 'alqcomment.permmission' missing. You cannot make permission based comments.");
                    return;
                }

                for (int i = sArg; i < args.length; i++) {
                    sB.append(args[i] + " ");
                }

                // The node is stored from args[0] exactly as typed; only the prefix test above
                // ignores case, so ALQCOMMENT.READ.VIP is kept in upper case.
                final PermissionComment comment = new PermissionComment(pinned,
                        System.currentTimeMillis(), AlqCommentPlugin.getID(),
                        this.senderPlayer.getUniqueId(), sB.toString(),
                        senderWorld, args[0], senderLoc.getX(),
                        senderLoc.getY(), senderLoc.getZ(), senderLoc.getYaw(),
                        senderLoc.getPitch());
                final CommentCreatedEvent event = new CommentCreatedEvent(
                        comment, this.senderPlayer);
                Bukkit.getServer().getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    if (AlqCommentPlugin.saveComment(comment)) {
                        AlqCommentPlugin.messagePlayer(this.senderPlayer,
                                "Comment with id " + comment.getID()
                                        + " successfully created!");
                    } else {
                        AlqCommentPlugin.messagePlayer(this.senderPlayer,
                                "Something went wrong. Contact plugin developer.");
                    }
                } else {
                    Bukkit.getConsoleSender()
                            .sendMessage("CommentCreatedEvent was cancelled. Sender: "
                                    + sender.getName());
                }
                return;
            }
            // else if its a private comment and player has perm
            else {
                // Any other first argument without a comma is taken as a single player name.
                if (!sender.hasPermission("alqcomment.private")) {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Permission node 'alqcomment.private' missing. You cannot make private comments.");
                    return;
                }
                if (getUUIDfromString(args[0]) != null) {
                    pList.add(getUUIDfromString(args[0]));
                } else {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "Playername '" + args[0] + "' was not found!");
                }
            }
        }

        // For private comments the text is joined only after the recipient list is built, so sB is
        // still empty when this loop starts.
        for (int i = sArg; i < args.length; i++) {
            sB.append(args[i] + " ");
        }

        // If no name resolved, nothing is created and no event is fired.
        if (pList.isEmpty()) {
            AlqCommentPlugin.messagePlayer(this.senderPlayer,
                    "Player list is empty. Comment was not created.");
            return;
        }

        // The resolved UUID list is passed as the last constructor argument.
        final PrivateComment comment = new PrivateComment(pinned,
                System.currentTimeMillis(), AlqCommentPlugin.getID(),
                this.senderPlayer.getUniqueId(), sB.toString(), senderWorld,
                senderLoc.getX(), senderLoc.getY(), senderLoc.getZ(),
                senderLoc.getYaw(), senderLoc.getPitch(), pList);
        final CommentCreatedEvent event = new CommentCreatedEvent(comment,
                this.senderPlayer);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            if (AlqCommentPlugin.saveComment(comment)) {
                AlqCommentPlugin.messagePlayer(this.senderPlayer,
                        "Comment with id " + comment.getID()
                                + " successfully created!");
            } else {
                AlqCommentPlugin.messagePlayer(this.senderPlayer,
                        "Something went wrong. Contact plugin developer.");
            }
        } else {
            Bukkit.getConsoleSender().sendMessage(
                    "CommentCreatedEvent was cancelled. Sender: " + sender.getName());
        }

    }

}
