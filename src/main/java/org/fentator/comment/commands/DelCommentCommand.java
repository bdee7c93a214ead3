/*
 * Deletes one comment, or several given as a comma-separated ID list, by passing each parsed
 * number together with the sender to AlqCommentPlugin.delComment.
 */
package org.fentator.comment.commands;

import org.fentator.comment.AlqCommentPlugin;
import org.bukkit.command.CommandSender;

public class DelCommentCommand extends Command {

    public DelCommentCommand(final CommandSender sender, final String[] args,
            final String cmd) {
        super(sender, args, cmd);

        // Without arguments only the usage line is shown.
        if (args.length == 0) {
            AlqCommentPlugin.messagePlayer(this.senderPlayer,
                    "/delcomment ID");
            return;
        }

        if (args[0].contains(",")) {
            // IDs are handled in order and the loop stops at the first exception, so 3,x,5 deletes
            // 3, prints the usage and never reaches 5.
            for (final String s : args[0].split(",")) {
                try {
                    AlqCommentPlugin.delComment(this.senderPlayer,
                            Long.parseLong(s));
                } catch (final Exception e) {
                    AlqCommentPlugin.messagePlayer(this.senderPlayer,
                            "/delcomment ID1,ID2,ID3,...,IDN");
                    return;
                }
            }
            return;
        }
        try {
            AlqCommentPlugin.delComment(this.senderPlayer, Long.parseLong(args[0]));
        } catch (final Exception e) {
            AlqCommentPlugin.messagePlayer(this.senderPlayer, "/delcomment ID");
        }

    }

}
