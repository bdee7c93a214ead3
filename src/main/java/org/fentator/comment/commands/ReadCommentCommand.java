/*
 * Chooses a page number and whether to list world or plot comments from the arguments, then passes
 * both to the plugin's reading methods. An argument that fails to parse falls back to page 1.
 */
package org.fentator.comment.commands;

import org.bukkit.command.CommandSender;

import static org.fentator.comment.AlqCommentPlugin.instance;
import static org.fentator.comment.AlqCommentPlugin.messagePlayer;
import static org.fentator.comment.AlqCommentPlugin.readComments;
import static org.fentator.comment.AlqCommentPlugin.readPlotComments;

/**
 * Command handler for displaying comments in a world
 */
public class ReadCommentCommand extends Command {
    public ReadCommentCommand(CommandSender sender, String[] args, String cmd) {
        super(sender, args, cmd);

        if (args.length == 0) {
            readComments(senderPlayer, 1, true);
        } else {
            // With -p but no PlotSquared loaded, world comments are listed instead; a missing or
            // non-numeric page after -p is caught and becomes page 1.
            if (args[0].equalsIgnoreCase("-p")) {
                if (!instance.isP2()) {
                    messagePlayer(senderPlayer, "PlotSquared is not loaded. Ignoring '-p' argument.");
                    try {
                        readComments(senderPlayer, Integer.parseInt(args[1]), true);
                    } catch (Exception e) {
                        readComments(senderPlayer, 1, true);
                    }
                } else {
                    // -p alone shows the first page of plot comments.
                    if(args.length > 1){
                        try{
                            readPlotComments(senderPlayer, Integer.parseInt(args[1]), true);
                        } catch (Exception e){
                            readPlotComments(senderPlayer, 1, true);
                        }
                    } else {
                        readPlotComments(senderPlayer, 1, true);
                    }
                }
            } else {
                // Any other first argument is read as the page number, and a non-number gives page
                // 1.
                try {
                    readComments(senderPlayer, Integer.parseInt(args[0]), true);
                } catch (Exception e) {
                    readComments(senderPlayer, 1, true);
                }
            }
        }
    }
}
