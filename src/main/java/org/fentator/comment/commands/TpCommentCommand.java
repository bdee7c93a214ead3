/*
 * Handles /tpcomment by parsing the first argument as a long comment ID and passing it to
 * tpComment, which runs as soon as the command object is built.
 */
package org.fentator.comment.commands;

import org.bukkit.command.CommandSender;

import static org.fentator.comment.AlqCommentPlugin.messagePlayer;
import static org.fentator.comment.AlqCommentPlugin.tpComment;

/**
 * Command handler for teleporting to a comment (<code>/tpcomment ID</code>)
 */
public class TpCommentCommand extends Command{
    public TpCommentCommand(CommandSender sender, String[] args, String cmd) {
        super(sender, args, cmd);
        execute();
    }

    private void execute() {
        if(args.length == 0)
            messagePlayer(senderPlayer, "/tpcomment ID");
        else{
            try {
                tpComment(senderPlayer, Long.parseLong(args[0]));
            } catch (NumberFormatException e){
                messagePlayer(senderPlayer, "/tpcomment ID");
            } catch (Exception e){
                messagePlayer(senderPlayer, "The world is unloaded or unavailable.");
            }
        }
    }
}
