/*
 * Keeps every loaded comment in memory, grouped first by world name and then by numeric id, and
 * serves the plugin's chat commands from that store. On enable it reads the configuration, then
 * has SqlUtil create its tables, load the comments and, only after loading, prune old ones. A
 * repeating task drops stale filter and purge sessions. onCommand hands each command to a command
 * object, which calls back into the static helpers here to list, show, teleport to or delete
 * comments. Listings pass through a permission filter, a sort that puts pinned comments first, and
 * ten-per-page paging built from clickable chat components.
 */
package org.fentator.comment;

import com.intellectualcrafters.plot.object.Plot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.ComponentBuilder.FormatRetention;
import net.md_5.bungee.api.chat.HoverEvent;

import org.fentator.comment.commands.CommentCommand;
import org.fentator.comment.commands.DelCommentCommand;
import org.fentator.comment.commands.FilterCommentCommand;
import org.fentator.comment.commands.PurgeCommentCommand;
import org.fentator.comment.commands.ReadCommentCommand;
import org.fentator.comment.commands.ShowCommentCommand;
import org.fentator.comment.commands.TpCommentCommand;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class AlqCommentPlugin extends JavaPlugin {
    private String version = "1.4.1";
    private String release = "Ares";
    /**
     * Outer key is the world name and inner key is the comment id. The map is static so command
     * classes and SqlUtil can reach it through the static methods. Lookups by id scan every world,
     * so an id is expected to sit in at most one world.
     */
    private static HashMap<String, HashMap<Long, Comment>> comments = new HashMap<String, HashMap<Long, Comment>>();
    private boolean autocleaning = false;
    /**
     * Set once in onEnable when PlotSquared is enabled. It decides whether PlotSquaredHook checks
     * apply to deleting, listing, teleporting and showing, and whether togglenotify is accepted
     * and listed in help.
     */
    private static boolean plotsquared = false;
    /**
     * Stays at 30 unless auto-cleaning.days is present in the config.
     */
    private int daysToClean = 30;
    private PlotSquaredHook plotSquaredUtil;
    /**
     * Next id to hand out. getID returns it and then advances it, and setID moves it to one past a
     * given value.
     */
    private static long id = 0;

    /**
     * Assigned only after loadConfig succeeds, so it stays null when enabling aborts early.
     */
    public static AlqCommentPlugin instance;
    /**
     * UUIDs of players who turned notifications off. reload replaces it with an empty list, and
     * isIgnoring only consults it while the notifier is enabled.
     */
    static ArrayList<UUID> ignoringNotifications = new ArrayList<UUID>();
    static Notifier notifier = new Notifier();

    @Override
    public void onEnable() {
        // The folder must exist before loadConfig calls saveConfig, which writes the config file
        // into it.
        if (!getDataFolder().exists())
            getDataFolder().mkdir();
        // If reading the config throws, the method returns before instance, the hooks, the
        // listeners or the repeating task are set up, so none of them exist.
        try {
            loadConfig();
        } catch (Exception e) {
            consoleOut("Error has occured. AlqComment will not be loaded");
            e.printStackTrace();
            return;
        }
        // Checked before the hook is built and registered, because PlotSquaredHook depends on
        // PlotSquared being present.
        if (getServer().getPluginManager().isPluginEnabled("PlotSquared"))
            plotsquared = true;
        instance = this;
        // Loading starts once the tables exist; cleaning runs once loadDB has read the comments.
        SqlUtil.Create(() -> SqlUtil.loadDB(this::cleanComments));
        BukkitScheduler scheduler = getServer().getScheduler();
        if (plotsquared) {
            plotSquaredUtil = new PlotSquaredHook(this);
            getServer().getPluginManager().registerEvents(plotSquaredUtil, this);
        }
        getServer().getPluginManager().registerEvents(notifier, this);
        // Runs on the main thread from tick 0 and then every 6000 ticks, which is five minutes at
        // the nominal 20 ticks per second.
        scheduler.scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
                // Keys are gathered first and removed in a second loop, because removing entries
                // while iterating over values() can break the iteration.
                ArrayList<String> toRemove = new ArrayList<String>();
                for (FilterCommentCommand filter : FilterCommentCommand.filters.values()) {
                    if (filter.isOld()) {
                        toRemove.add(filter.getPlayerName());
                    }
                }
                for (String key : toRemove)
                    FilterCommentCommand.filters.remove(key);
                // The same list is cleared and reused for the purge-session pass.
                toRemove.clear();
                for (PurgeCommentCommand purger : PurgeCommentCommand.awaitingPurges.values()) {
                    if (purger.isOld()) {
                        toRemove.add(purger.getPlayerName());
                    }
                }
                for (String key : toRemove) {
                    PurgeCommentCommand.awaitingPurges.remove(key);
                }
            }
        }, 0L, 6000L);
        consoleOut("AlqComment " + version + " '" + release + "' is up and running!");
    }

    /**
     * Runs as the callback passed to SqlUtil.loadDB, so it sees the comments that were just
     * loaded. Each old comment is removed from memory and from the database.
     */
    private void cleanComments() {
        if (!autocleaning) {
            consoleOut("Cleaning comments not enabled!");
            return;
        }
        // The long literal keeps the product from overflowing an int. With 30 days the cutoff is
        // now minus 2,592,000,000 ms, and any comment whose time is at or before that cutoff is
        // removed.
        long milisToRemove = Instant.now().toEpochMilli() - (86400000L * daysToClean);
        // Ids are collected first so the world maps are not changed while they are being iterated.
        ArrayList<Long> toRemove = new ArrayList<Long>();
        for (HashMap<Long, Comment> map : comments.values()) {
            for (Comment c : map.values()) {
                if (c.getTime() <= milisToRemove)
                    toRemove.add(c.getID());
            }
        }
        for (Long id : toRemove) {
            // The comment is looked up for the log line before delComment removes it from memory.
            consoleOut("Removing comment: " + getComment(id).toString());
            delComment(id);
            SqlUtil.removeComment(id);
        }
    }

    /**
     * Each setting is read when present. Otherwise a default is registered and the field keeps its
     * initializer. copyDefaults followed by saveConfig writes the missing keys to the file. reload
     * also calls this method.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();

        if (config.contains("auto-cleaning.enabled"))
            autocleaning = config.getBoolean("auto-cleaning.enabled");
        else
            config.addDefault("auto-cleaning.enabled", false);

        if (config.contains("auto-cleaning.days"))
            daysToClean = config.getInt("auto-cleaning.days");
        else
            config.addDefault("auto-cleaning.days", 30);

        if (config.contains("notification.enabled"))
            notifier.setEnabled(config.getBoolean("notification.enabled"));
        else
            config.addDefault("notification.enabled", true);

        if (config.contains("notification.radius"))
            notifier.setRadius(config.getInt("notification.radius"));
        else
            config.addDefault("notification.radius", 150);

        config.options().copyDefaults(true);
        saveConfig();
    }

    @Override
    public void onDisable() {
        // Only the in-memory store is cleared here. Comments are persisted when saved through
        // SaveComment, and deletions go through SqlUtil.removeComment as they happen.
        flushComments();
    }

    public static void updateID() {
        SqlUtil.updateID();
    }

    /**
     * Post-increment returns the current value and then advances it. After setID(41), the first
     * call returns 42 and the next returns 43.
     */
    public static long getID() {
        return id++;
    }

    /**
     * Memory is cleared before loadDB refills it. A null callback means no auto-cleaning runs on
     * reload. The config is read again and SqlUtil refreshes the id counter last.
     */
    public void reload() {
        flushComments();
        ignoringNotifications = new ArrayList<UUID>();
        SqlUtil.loadDB(null);
        loadConfig();
        SqlUtil.updateID();
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
        // Rebuilds the typed command line for the command objects. For example, label "comment"
        // with args ["public", "hi"] gives "/comment public hi".
        StringBuilder commandText = new StringBuilder("/" + label);
        for (String arg : args)
            commandText.append(" " + arg);
        String cmd = commandText.toString();
        // Bukkit.getPlayer returns null for the console and any other non-player sender.
        // requireNonNull turns that into an exception, so those senders only ever see the credits.
        try {
            Objects.requireNonNull(Bukkit.getPlayer(sender.getName()));
        } catch (NullPointerException e) {
            credits(sender);
            return true;
        }
        switch (command.getName()) {
            case "alqcomment":
                if (args.length == 0) {
                    credits(sender);
                } else {
                    // reload requires alqcomment.reload. togglenotify is recognised only when
                    // PlotSquared is present. Any other first argument, including "help", prints
                    // the help.
                    if (args[0].toLowerCase().equals("reload"))
                        if (sender.hasPermission("alqcomment.reload"))
                            reload();
                        else
                            sender.sendMessage(ChatColor.RED + "Permission node 'alqcomment.reload' missing.");
                    else if (args[0].toLowerCase().equals("togglenotify") && plotsquared)
                        toggleNotifications(sender);
                    else
                        help(sender);
                }
                return true;
            case "comment":
                if (args.length >= 1) {
                    new CommentCommand(sender, args, cmd);
                    return true;
                }
                // without arguments it lists the comments like readcomments
            case "readcomments":
                new ReadCommentCommand(sender, args, cmd);
                return true;
            case "delcomment":
                if (args.length >= 1) {
                    new DelCommentCommand(sender, args, cmd);
                    return true;
                }
                // Falling out of the switch returns false, which makes Bukkit show the command's
                // usage text.
                break;
            case "showcomment":
                if (args.length >= 1) {
                    new ShowCommentCommand(sender, args, cmd);
                    return true;
                }
                break;
            case "tpcomment":
                if (args.length >= 1) {
                    new TpCommentCommand(sender, args, cmd);
                    return true;
                }
                break;
            case "filtercomments":
                if (args.length >= 1) {
                    new FilterCommentCommand(sender, args, cmd);
                    return true;
                }
                break;
            case "purgecomments":
                if (args.length >= 1) {
                    new PurgeCommentCommand(sender, args, cmd);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Creates the world bucket on first use and replaces any comment with the same id. It then
     * persists the comment through SaveComment. It returns true in every case.
     */
    public static boolean saveComment(Comment comment) {
        if (!comments.containsKey(comment.getWorldname()))
            comments.put(comment.getWorldname(), new HashMap<Long, Comment>());
        comments.get(comment.getWorldname()).put(comment.getID(), comment);
        new SaveComment(comment);
        return true;
    }

    /**
     * Same in-memory insert as saveComment but without persisting, for filling the store from the
     * database.
     */
    public static void loadComment(Comment comment) {
        if (!comments.containsKey(comment.getWorldname()))
            comments.put(comment.getWorldname(), new HashMap<Long, Comment>());
        comments.get(comment.getWorldname()).put(comment.getID(), comment);
    }

    public static void flushComments() {
        for (HashMap<Long, Comment> com : comments.values())
            com.clear();
        comments.clear();
    }

    /**
     * Returns the first world's match, or null when no world holds the id.
     */
    public static Comment getComment(long i) {
        for (String worldname : comments.keySet()) {
            if (comments.get(worldname).containsKey(i)) {
                return comments.get(worldname).get(i);
            }
        }
        return null;
    }

    /**
     * Removes the id from memory in every world that holds it. The caller handles the database.
     */
    private static void delComment(long i) {
        for (String worldname : comments.keySet()) {
            if (comments.get(worldname).containsKey(i)) {
                comments.get(worldname).remove(i);
            }
        }
    }

    /**
     * The author may always delete. With PlotSquared, the hook alone decides for anyone else and
     * this method returns without a message on refusal. Without it, alqcomment.mod or
     * alqcomment.admin is enough; otherwise the player needs alqcomment.mod.world and canRemove to
     * allow it. An unknown id does nothing and sends no message.
     */
    public static void delComment(Player senderPlayer, long i) {
        for (String worldname : comments.keySet()) {
            if (comments.get(worldname).containsKey(i)) {
                if (!senderPlayer.getUniqueId().equals(comments.get(worldname).get(i).getUUID())) {
                    if (plotsquared) {
                        if (!PlotSquaredHook.canRemove(senderPlayer, comments.get(worldname).get(i)))
                            return;
                    } else if (!senderPlayer.hasPermission("alqcomment.mod") && !senderPlayer.hasPermission("alqcomment.admin")) {
                        if (!senderPlayer.hasPermission("alqcomment.mod.world") || !comments.get(worldname).get(i).canRemove(senderPlayer)) {
                            messagePlayer(senderPlayer, "You have to be a sender of this comment or have a permision node: 'alqcomment.mod' or/and 'alqcomment.admin' to remove it!");
                            return;
                        }
                    }
                }
                comments.get(worldname).remove(i);
                SqlUtil.removeComment(i);
                messagePlayer(senderPlayer, "Comment " + i + " removed");
            }
        }
    }

    private void credits(CommandSender sender) {
        sender.sendMessage(ChatColor.RED + "AlqComment " + ChatColor.GRAY + "version " + version + " \"" + ChatColor.GOLD + release + ChatColor.GRAY + "\"");
        sender.sendMessage(ChatColor.GRAY + "Courtesy of " + ChatColor.RED + "studio.example" + ChatColor.GRAY + "." + " Made by "
                + ChatColor.GOLD + "Alex Sample" + ChatColor.GRAY + "."
        );
        sender.sendMessage(ChatColor.GRAY + "(c) " + Calendar.getInstance().get(Calendar.YEAR) + ". All rights reserved.");
        sender.sendMessage(ChatColor.BLUE + "https://social.example/alexsample");
        sender.sendMessage(ChatColor.GRAY + "/alqcomment help" + ChatColor.WHITE + " - shows help page.");

    }

    static void help(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "/" + "alqcomment reload" + ChatColor.WHITE + " - reloads lists.");
        if (plotsquared)
            sender.sendMessage(ChatColor.GRAY + "/" + "alqcomment togglenotify" + ChatColor.WHITE + " - Turns the notifications on or off.");
        sender.sendMessage(ChatColor.GRAY + "/" + "comment nickname <comment>" + ChatColor.WHITE + " - Sends a private comment to mentioned player. Notify them via essentials mail.");
        sender.sendMessage(ChatColor.GRAY + "/" + "comment nickname1,nickname2,...,nicknameN <comment>" + ChatColor.WHITE + " - Sends a private comment to mentioned players. Notify them via essentials mail.");
        sender.sendMessage(ChatColor.GRAY + "/" + "comment public <comment>" + ChatColor.WHITE + " - Sends a public comment for everyone to read.");
        sender.sendMessage(ChatColor.GRAY + "/" + "comment alqcomment.read.<node> <comment>" + ChatColor.WHITE + " - Sends a private comment for everyone with \"alqcomment.read.<node>\" permission to see.");
        sender.sendMessage(ChatColor.GRAY + "/" + "readcomments " + ChatColor.WHITE + " - Shows a list of comments from the world you are in.");
        if (plotsquared)
            sender.sendMessage(ChatColor.GRAY + "/" + "readcomments -p" + ChatColor.WHITE + " - Shows a list of comments from the plot you are on.");
        sender.sendMessage(ChatColor.GRAY + "/" + "filtercomments <w:worldname i:id t:time(1y1m1d1h-comments younger than time filter) type:priv/pub/perm o:asc/desc pin:true/false s:uuid/all>" + ChatColor.WHITE + " - Shows a filtered lists of comments.");
        sender.sendMessage(ChatColor.GRAY + "/" + "purgecomments <w:worldname i:id t:time(1y1m1d1h-comments older than time filter) type:priv/pub/perm pin:true/false s:uuid/all>" + ChatColor.WHITE + " - Purges the comments matching the filters.");
    }

    /**
     * i is a zero-based page index. Positions i*10 through i*10+9 of the sorted list are taken, so
     * i=2 yields positions 20 to 29. Positions past the end are skipped, which leaves the last
     * page shorter.
     */
    private static List<Comment> paginate(int i, Player senderPlayer, HashMap<Long, Comment> hashMap, boolean descending) {
        List<Comment> list = new ArrayList<Comment>();
        ArrayList<Comment> commentList = sort(new ArrayList<Comment>(hashMap.values()), descending);
        try {
            for (int index = 0; index <= 9; index++)
                try {
                    list.add(commentList.get(index + i * 10));
                } catch (Exception e) {
                }
        } catch (NullPointerException e) {
        }
        return list;
    }

    /**
     * Pinned comments always come before unpinned ones. Within each group the order is
     * Comment.compareTo's, reversed when descending is false.
     */
    public static ArrayList<Comment> sort(ArrayList<Comment> arrayList, boolean descending) {
        ArrayList<Comment> pinned = new ArrayList<Comment>();
        ArrayList<Comment> notPinned = new ArrayList<Comment>();
        ArrayList<Comment> all = new ArrayList<Comment>();
        for (Comment c : arrayList)
            if (c.isPinned())
                pinned.add(c);
            else
                notPinned.add(c);
        if (!pinned.isEmpty()) {
            pinned.sort((first, second) -> first.compareTo(second));
            if (!descending)
                Collections.reverse(pinned);
            all.addAll(pinned);
        }
        if (!notPinned.isEmpty()) {
            notPinned.sort((first, second) -> first.compareTo(second));
            if (!descending)
                Collections.reverse(notPinned);
            all.addAll(notPinned);
        }
        return all;
    }

    public static void displayComments(Player senderPlayer, int page, boolean descending, HashMap<Long, Comment> commentList, String pageCommand) {
        // The page count is (size-1)/10+1. With 25 comments that is 24/10+1 = 3, with 10 it is 1,
        // and with 11 it is 2.
        messagePlayer(senderPlayer, "Comments [" + page + "/" + ((commentList.size() - 1) / 10 + 1) + "]: ");
        // page is one-based here and paginate takes a zero-based index, hence page - 1.
        for (Comment comment : paginate(page - 1, senderPlayer, commentList, descending)) {
            if (!comment.canRead(senderPlayer, senderPlayer.getWorld().getName()))
                continue;
            ComponentBuilder cmt = new ComponentBuilder("#");
            cmt.color(net.md_5.bungee.api.ChatColor.GRAY);
            cmt.append(comment.getID() + " ");
            // Resetting the retention after each append stops the new text from inheriting the
            // previous part's colour and click or hover events.
            cmt.retain(FormatRetention.NONE);
            if (comment.isPinned())
                cmt.color(net.md_5.bungee.api.ChatColor.GOLD);
            else
                cmt.color(net.md_5.bungee.api.ChatColor.WHITE);
            // && binds tighter than ||, so [X] shows for the author, for alqcomment.mod, or for
            // alqcomment.mod.world when canRemove also allows it.
            if (senderPlayer.getUniqueId().equals(comment.getUUID())
                    || senderPlayer.hasPermission("alqcomment.mod") || senderPlayer.hasPermission("alqcomment.mod.world") && comment.canRemove(senderPlayer)) {
                cmt.append("[X] ");
                cmt.retain(FormatRetention.NONE);
                cmt.color(net.md_5.bungee.api.ChatColor.RED);
                // SUGGEST_COMMAND only fills the chat box, so a deletion still has to be sent by
                // the player. READ and TP use RUN_COMMAND and act at once.
                cmt.event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/delcomment " + comment.getID()));
                cmt.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("/delcomment " + comment.getID()).create()));
            }
            cmt.append("READ ");
            cmt.retain(FormatRetention.NONE);
            cmt.color(net.md_5.bungee.api.ChatColor.GREEN);
            cmt.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/showcomment " + comment.getID()));
            cmt.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("/showcomment " + comment.getID()).create()));
            cmt.append("TP ");
            cmt.retain(FormatRetention.NONE);
            cmt.color(net.md_5.bungee.api.ChatColor.DARK_GREEN);
            cmt.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpcomment " + comment.getID()));
            cmt.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("/tpComment " + comment.getID()).create()));
            cmt.append(comment.getDate() + " ");
            cmt.retain(FormatRetention.NONE);
            cmt.color(net.md_5.bungee.api.ChatColor.GRAY);
            cmt.append(Bukkit.getOfflinePlayer(comment.getUUID()).getName() + " ");
            cmt.retain(FormatRetention.NONE);
            cmt.color(net.md_5.bungee.api.ChatColor.WHITE);
            // Text longer than ten characters is cut to its first nine plus "...". For example,
            // "hello world!" becomes "hello wor...", while a ten-character text is shown whole.
            if (comment.getComment().length() > 10)
                cmt.append(comment.getComment().substring(0, 9) + "...");
            else
                cmt.append(comment.getComment());
            cmt.retain(FormatRetention.NONE);
            cmt.color(net.md_5.bungee.api.ChatColor.GRAY);
            senderPlayer.spigot().sendMessage(cmt.create());
        }
        // The arrows appear only when the list is non-empty. An arrow at an edge is grey with no
        // click action. With 25 comments on page 3, "<-" runs page 2 and "->" stays grey because 2
        // < 24/10 is false.
        ComponentBuilder pages = new ComponentBuilder(" ");
        if (commentList != null && !commentList.isEmpty()) {
            pages.append("<-");
            pages.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Show previous page.").create()));
            if (page - 1 > 0) {
                // pageCommand ends with a space, so appending the number gives, for example,
                // "/readcomments 2".
                pages.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, pageCommand + (page - 1)));
                pages.color(net.md_5.bungee.api.ChatColor.WHITE);
            } else
                pages.color(net.md_5.bungee.api.ChatColor.GRAY);
            pages.append(" ");
            pages.retain(FormatRetention.NONE);
            pages.append("->");
            pages.retain(FormatRetention.NONE);
            pages.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Show next page.").create()));
            if (page - 1 < (commentList.size() - 1) / 10) {
                pages.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, pageCommand + (page + 1)));
                pages.color(net.md_5.bungee.api.ChatColor.WHITE);
            } else
                pages.color(net.md_5.bungee.api.ChatColor.GRAY);
        }
        senderPlayer.spigot().sendMessage(pages.create());
    }

    /**
     * A world with no bucket at all gets a message. Otherwise the list is filtered by canRead and,
     * when PlotSquared is present, narrowed further by the hook with true. readPlotComments passes
     * false instead.
     */
    public static void readComments(Player senderPlayer, int i, boolean descending) {
        if (!comments.containsKey(senderPlayer.getWorld().getName())) {
            messagePlayer(senderPlayer, "There are no comments on this world!");
            return;
        }
        HashMap<Long, Comment> allowedcomments;
        if (plotsquared)
            allowedcomments = PlotSquaredHook.getAllowedComments(senderPlayer, true, getAllowedComments(senderPlayer,
                    comments.get(senderPlayer.getWorld().getName())));
        else
            allowedcomments = getAllowedComments(senderPlayer, comments.get(senderPlayer.getWorld().getName()));
        if (allowedcomments.isEmpty()) {
            messagePlayer(senderPlayer, "No comments that you are allowed to see to display!");
            return;
        }
        displayComments(senderPlayer, i, descending, allowedcomments, "/readcomments ");
    }

    /**
     * Builds a new map, so the stored world map is never changed by filtering.
     */
    private static HashMap<Long, Comment> getAllowedComments(Player senderPlayer, HashMap<Long, Comment> hashMap) {
        HashMap<Long, Comment> allowedComments = new HashMap<Long, Comment>();
        for (Long key : hashMap.keySet()) {
            if (hashMap.get(key).canRead(senderPlayer, senderPlayer.getWorld().getName()))
                allowedComments.put(key, hashMap.get(key));
        }
        return allowedComments;
    }

    /**
     * Checks run in order: the comment exists, the player can read it, the PlotSquared hook allows
     * it, and its world is loaded. Creative and spectator players land on the stored coordinates.
     * Survival and adventure players need alqcomment.tpsurv or alqcomment.admin, and then land one
     * block above the highest block at that x/z instead of at the stored height.
     */
    public static void tpComment(Player senderPlayer, long l) {
        Comment c = getComment(l);
        if (c == null) {
            messagePlayer(senderPlayer, ChatColor.RED + "ID: " + l + " does not exists!");
            return;
        }
        if (!c.canRead(senderPlayer, senderPlayer.getWorld().getName())) {
            messagePlayer(senderPlayer, ChatColor.RED + "ID: " + l + " cannot be seen by you.");
            return;
        }

        if (plotsquared)
            if (!PlotSquaredHook.canTP(senderPlayer, c))
                return;
        if (Bukkit.getWorld(c.getWorldname()) == null) {
            messagePlayer(senderPlayer, "The world is unloaded or unavailable.");
            return;
        }
        try {
            Location loc = new Location(Bukkit.getWorld(c.getWorldname()), c.getX(), c.getY(), c.getZ(), c.getYaw(), c.getPitch());
            if (senderPlayer.getGameMode().equals(GameMode.ADVENTURE) || senderPlayer.getGameMode().equals(GameMode.SURVIVAL))
                if (!senderPlayer.hasPermission("alqcomment.tpsurv") && !senderPlayer.hasPermission("alqcomment.admin")) {
                    messagePlayer(senderPlayer, "You have to be a sender of this comment or have a permision node: 'alqcomment.tpsurv' or 'alqcomment.admin' or be in Creative/Spectator gamemode to teleport to this comment!");
                    return;
                } else
                    loc.setY(senderPlayer.getWorld().getHighestBlockAt(loc).getY() + 1);
            senderPlayer.teleport(loc);
        } catch (Exception e) {
            messagePlayer(senderPlayer, "The world is unloaded or unavailable.");
            return;
        }
    }

    /**
     * Uses the same existence, read and hook checks as tpComment but needs no loaded world. It
     * prints the world name and the full text.
     */
    public static void showComment(Player senderPlayer, long l) {
        Comment c = getComment(l);
        if (c == null) {
            messagePlayer(senderPlayer, ChatColor.RED + "ID: " + l + " does not exists!");
            return;
        }
        if (!c.canRead(senderPlayer, senderPlayer.getWorld().getName())) {
            messagePlayer(senderPlayer, ChatColor.RED + "ID: " + l + "  cannot be seen by you.");
            return;
        }

        if (plotsquared)
            if (!PlotSquaredHook.canShow(senderPlayer, c))
                return;
        messagePlayer(senderPlayer, "Comment[" + ChatColor.WHITE + c.getWorldname() + ChatColor.AQUA + "]: " + ChatColor.GRAY + c.getComment());
    }

    /**
     * Every player-facing message from this class goes through here to get the same prefix and
     * colour.
     */
    public static void messagePlayer(Player senderPlayer, String string) {
        senderPlayer.sendMessage("[" + ChatColor.DARK_AQUA + "AlqComment" + ChatColor.WHITE + "] " + ChatColor.AQUA + string);
    }

    private static void consoleOut(String s) {
        System.out.println("[AlqComment] " + s);
    }

    /**
     * Counts comments in the given world that lie inside the plot, are readable by the player, and
     * sit on a plot where the player may see comments. A world with no bucket gives 0.
     */
    public int getCommentCountInTheArea(Plot plot, Player player, String worldname) {
        int count = 0;
        if (!comments.containsKey(worldname))
            return 0;
        for (Comment c : comments.get(worldname).values()) {
            if (PlotSquaredHook.isInside(plot, c) && c.canRead(player, worldname) && PlotSquaredHook.canSeeCommentsOn(plot, player))
                count++;
        }
        return count;
    }

    /**
     * Calls PlotSquaredHook without checking the plotsquared flag. The -p listing is only listed
     * in help when that flag is set.
     */
    public static void readPlotComments(Player senderPlayer, int page, boolean desc) {
        if (!comments.containsKey(senderPlayer.getWorld().getName())) {
            messagePlayer(senderPlayer, "There are no comments on this world!");
            return;
        }
        HashMap<Long, Comment> allowedcomments = PlotSquaredHook.getAllowedComments(senderPlayer, false,
                getAllowedComments(senderPlayer, comments.get(senderPlayer.getWorld().getName())));
        if (allowedcomments.isEmpty()) {
            messagePlayer(senderPlayer, "No comments that you are allowed to see to display!");
            return;
        }
        displayComments(senderPlayer, page, desc, allowedcomments, "/readcomments -p ");

    }

    /**
     * Instance accessor for the static PlotSquared flag.
     */
    public boolean isP2() {
        return plotsquared;
    }

    /**
     * The sender must be an online player, which onCommand ensures before this is reached. Each
     * call flips the player's membership in memory and in the database together.
     */
    public static void toggleNotifications(CommandSender sender) {
        UUID uuid = Bukkit.getPlayer(sender.getName()).getUniqueId();
        Player p = Bukkit.getPlayer(uuid);
        if (ignoringNotifications.contains(uuid)) {
            ignoringNotifications.remove(uuid);
            SqlUtil.removeIgnoringPlayer(uuid);
            messagePlayer(p, "Notifications turned on!");
        } else {
            ignoringNotifications.add(uuid);
            SqlUtil.addIgnoringPlayer(uuid);
            messagePlayer(p, "Notifications turned off!");
        }
    }

    /**
     * Returns true only when notifications are enabled globally and the UUID is in the list. With
     * notifications disabled it always returns false.
     */
    public static boolean isIgnoring(UUID uuid) {
        if (notifier.isEnabled() && ignoringNotifications.contains(uuid))
            return true;
        return false;
    }

    /**
     * Sets the counter to one past l, so getID next returns l+1. For example, setID(41) makes the
     * next id 42.
     */
    public static void setID(long l) {
        id = l + 1;
    }

}
