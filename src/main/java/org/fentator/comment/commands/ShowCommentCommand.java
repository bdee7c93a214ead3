/*
 * Handles /showcomment by parsing the first argument as a long comment ID and passing it to
 * showComment.
 */
package org.fentator.comment.commands;

import org.bukkit.command.CommandSender;

import static org.fentator.comment.AlqCommentPlugin.messagePlayer;
import static org.fentator.comment.AlqCommentPlugin.showComment;

/**
 * Command handler for showing a comment (<code>/showcomment ID</code>)
 */
public class ShowCommentCommand extends Command{
    public ShowCommentCommand(CommandSender sender, String[] args, String cmd) {
        super(sender, args, cmd);
        if(args.length == 0)
            messagePlayer(senderPlayer, "/showcomment ID");
        else{
            try {
                showComment(senderPlayer, Long.parseLong(args[0]));
            } catch (Exception e){
                messagePlayer(senderPlayer, "/showcomment ID");
            }
        }
    }
}
