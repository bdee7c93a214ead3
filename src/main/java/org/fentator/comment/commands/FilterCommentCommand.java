/*
 * Searches stored comments with key:value filters and shows one page of the results to the player.
 * The constructor moves all work onto a Bukkit async task. That task parses the filters into an
 * SQL where clause, queries each selected comment table through SqlUtil, and collects rows into
 * filteredMap by ID. Each finished search is kept in the static filters map under the player's
 * name. A later call with only a page number can then page through the same results without
 * querying again. isOld reports whether such an entry is at least five minutes old.
 */
package org.fentator.comment.commands;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.fentator.comment.AlqCommentPlugin;
import org.fentator.comment.Comment;
import org.fentator.comment.SqlUtil;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class FilterCommentCommand extends Command {

    /**
     * These filter values are recorded as parsed; the where clause built in sbWhere is what
     * actually reaches the queries.
     */
    String worldFilter;
    String senderFilter;
    String idFilter;
    Long timeFilter;
    /**
     * Set when the async task starts and measured by isOld.
     */
    Instant ttl;
    /**
     * Passed to displayComments as the sort direction; true unless an o: filter containing asc is
     * given.
     */
    boolean desc = true;

    /**
     * The three type flags pick which tables loadComments queries; all start true so every type is
     * searched unless a type: filter narrows it.
     */
    boolean privateType = true;
    boolean publicType = true;
    boolean permissionType = true;

    boolean pinned = false;

    /**
     * Tells each new condition whether it must first be joined with ' and '.
     */
    boolean isFiltered = false;
    boolean fresh = true;

    int radiusFilter;

    /**
     * Starts as the six characters 'where ', so a length of 6 means no condition has been
     * appended.
     */
    StringBuilder sbWhere = new StringBuilder("where ");
    private HashMap<Long, Comment> filteredMap = new HashMap<>();

    int page = 1;

    /**
     * Set by s:all; it suppresses the default sender='none' condition added at the end of
     * extractFilters.
     */
    private boolean gettingAll = false;

    /**
     * One entry per player name, read and replaced from async tasks, which is why a
     * ConcurrentHashMap is used.
     */
    public static ConcurrentHashMap<String, FilterCommentCommand> filters = new ConcurrentHashMap<>();

    public FilterCommentCommand(final CommandSender sender, final String[] args,
            final String cmd) {
        super(sender, args, cmd);
        // Lets the anonymous Runnable refer to this instance, since this inside the Runnable means
        // the Runnable itself.
        final FilterCommentCommand filter = this;
        Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance,
                new Runnable() {
                    @Override
                    public void run() {
                        ttl = Instant.now();
                        // A numeric first argument is the page number: '2 s:all' shows page 2 of a
                        // new search, while '2' alone reuses the cached search if there is one.
                        if (isNumeric(args[0])) {
                            page = Integer.parseInt(args[0]);
                            if (args.length > 1) {
                                final String[] arguments = Arrays.copyOfRange(args, 1,
                                        args.length);
                                extractFilters(arguments);
                                loadComments();
                            } else {
                                // Only the result map and sort order are copied from the cached
                                // search; the new object, with its own fresh ttl and page,
                                // replaces the old entry.
                                if (filters.containsKey(senderPlayer.getName())) {
                                    final FilterCommentCommand old = filters.get(senderPlayer.getName());
                                    filter.filteredMap = old.filteredMap;
                                    filter.desc = old.desc;
                                    filters.replace(senderPlayer.getName(), filter);
                                } else {
                                    // With no cached search the lone page number goes to
                                    // extractFilters, which ignores it because it has no colon, so
                                    // only the default conditions apply.
                                    extractFilters(args);
                                    loadComments();
                                }
                            }
                        } else {
                            extractFilters(args);
                            loadComments();
                        }
                        // An empty result, including one from a search that ran no query, is not
                        // cached.
                        if (filteredMap.isEmpty()) {
                            AlqCommentPlugin.messagePlayer(senderPlayer,
                                    "No comments found.");
                            return;
                        }
                        filters.put(senderPlayer.getName(), filter);
                        AlqCommentPlugin.displayComments(senderPlayer, page, desc,
                                filteredMap, "/filtercomments ");
                    }
                });
    }

    private void loadComments() {
        // Length 6 is reached only with s:all, the alqcomment.showallworlds node and no other
        // condition, for example 'type:pub s:all'.
        if (sbWhere.length() == 6) {
            AlqCommentPlugin.messagePlayer(senderPlayer,
                    "No filters selected.");
            return;
        }
        final String whereStm = sbWhere.length() == 6 ? " " : sbWhere.toString();
        // Each selected table is queried with the same clause, in the order private, public,
        // permission.
        if (privateType) {
            SqlUtil.loadFilteredPrivateComments(this,
                    "select * from privatecomments " + whereStm);
        }
        if (publicType) {
            SqlUtil.loadFilteredPublicComments(this,
                    "select * from publiccomments " + whereStm);
        }
        if (permissionType) {
            SqlUtil.loadFilteredPermissionComments(this,
                    "select * from permissioncomments " + whereStm);
        }
    }

    /**
     * Keyed by comment ID, so a comment delivered twice is kept once, and comments sharing an ID
     * across tables overwrite one another.
     */
    public void loadComment(final Comment comment) {
        filteredMap.put(comment.getID(), comment);
    }

    // Doubles single quotes so user input stays inside an SQL string literal
    private static String escape(final String value) {
        return value.replace("'", "''");
    }

    /**
     * Conditions are appended in argument order; arguments without a colon and unknown keys are
     * ignored.
     */
    private void extractFilters(final String[] args) {
        for (final String s : args) {
            if (s.contains(":")) {
                // The key is the text before the first colon, and the value is the text between
                // the first and second colon. The -1 limit keeps the empty value in 's:', where
                // index 1 would otherwise not exist.
                final String key = s.split(":")[0];
                final String value = s.split(":", -1)[1];
                switch (key) {
                // Values are matched by substring in the order priv, pub, perm, so 'private' keeps
                // only the private table; an unmatched value leaves all three types on.
                case "type":
                    if (value.toLowerCase().contains("priv")) {
                        publicType = false;
                        permissionType = false;
                    } else if (value.toLowerCase().contains("pub")) {
                        permissionType = false;
                        privateType = false;
                    } else if (value.toLowerCase().contains("perm")) {
                        publicType = false;
                        privateType = false;
                    }
                    break;
                case "o":
                    if (value.toLowerCase().contains("desc")) {
                        desc = true;
                    } else if (value.toLowerCase().contains("asc")) {
                        desc = false;
                    }
                    break;
                // Any value other than true or false is ignored and adds no condition.
                case "pin":
                    if (value.equalsIgnoreCase("true")) {
                        pinned = true;
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" pinned='1' ");
                    } else if (value.equalsIgnoreCase("false")) {
                        pinned = false;
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" pinned='0' ");
                    }
                    break;
                case "r":
                    // A non-numeric radius is reported and skipped, and the other filters still
                    // apply.
                    if (!isNumeric(value)) {
                        sender.sendMessage(
                                ChatColor.RED + "Radius should be a number.");
                        break;
                    }
                    final Location loc = senderPlayer.getLocation();
                    radiusFilter = Integer.parseInt(value);
                    if (isFiltered) {
                        sbWhere.append(" and ");
                    }
                    isFiltered = true;
                    // The radius bounds a square on x and z around the sender and ignores y: r:10
                    // at x=100, z=-5 gives x between 90.0 and 110.0 and z between -15.0 and 5.0.
                    sbWhere.append(" x between " + (loc.getX() - radiusFilter) + " and " + (loc.getX() + radiusFilter)
                            + " and z between " + (loc.getZ() - radiusFilter) + " and " + (loc.getZ() + radiusFilter) + " ");
                    break;
                case "s":
                    if (value.equalsIgnoreCase("all")) {
                        gettingAll = true;
                        break;
                    }
                    senderFilter = value;
                    if (isFiltered) {
                        sbWhere.append(" and ");
                    }
                    isFiltered = true;
                    sbWhere.append(" sender='" + escape(senderFilter) + "' ");
                    break;
                case "t":
                    // getTimeFilter turns the span into an epoch-millisecond cutoff, so only
                    // comments at or after that moment match.
                    timeFilter = getTimeFilter(value);
                    if (isFiltered) {
                        sbWhere.append(" and ");
                    }
                    isFiltered = true;
                    sbWhere.append(" time>=" + timeFilter + " ");
                    break;
                case "w":
                    // Without alqcomment.showallworlds the given world name is ignored and the
                    // sender's own world is used instead.
                    if (!sender.hasPermission("alqcomment.showallworlds")) {
                        sender.sendMessage(ChatColor.RED
                                + "Permission node 'alqcomment.showallworlds' missing. Using your world as a filter.");
                        worldFilter = senderPlayer.getWorld().getName();
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" worldname='" + escape(worldFilter) + "' ");
                    } else {
                        worldFilter = value;
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" worldname='" + escape(worldFilter) + "' ");
                    }
                    break;
                case "i":
                    // The id is compared as a quoted string, like the other text filters.
                    idFilter = value;
                    if (isFiltered) {
                        sbWhere.append(" and ");
                    }
                    isFiltered = true;
                    sbWhere.append(" id='" + escape(idFilter) + "' ");
                    break;
                }
            }
        }
        // The world restriction also applies when no w: filter was given, so without the node
        // every search is limited to the sender's world.
        if (!sender.hasPermission("alqcomment.showallworlds")) {
            if (worldFilter == null) {
                sender.sendMessage(
                        ChatColor.RED
                                + "Permission node 'alqcomment.showallworlds' missing. Using your world as a filter.");
                worldFilter = senderPlayer.getWorld().getName();
                if (isFiltered) {
                    sbWhere.append(" and ");
                }
                isFiltered = true;
                sbWhere.append(" worldname='" + escape(worldFilter) + "' ");
            }
        }
        // Unless s: named a sender or s:all was used, the clause only matches rows whose sender is
        // 'none'.
        if (senderFilter == null) {
            if (!gettingAll) {
                if (isFiltered) {
                    sbWhere.append(" and ");
                }
                sbWhere.append(" sender='none' ");
            }
        }
    }

    /**
     * Digits accumulate until a letter closes a unit; letters before any digit, other characters
     * and trailing digits without a letter are dropped. The units h, d, m (a twelfth of a 365-day
     * year) and y (365 days) are case-insensitive, and other letters add nothing. For example
     * 1d12h gives 86400000 + 43200000 = 129600000 ms before now.
     */
    private static Long getTimeFilter(final String timeSpec) {
        Long timediff = 0L;
        final ArrayList<String> filters = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        for (final char c : timeSpec.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }

            if (Character.isLetter(c) && (sb.length() >= 1)) {
                sb.append(c);
                filters.add(sb.toString());
                sb = new StringBuilder();
            }
        }
        // With no complete unit the result is 0 rather than the current time, so the condition
        // becomes time>=0.
        if (filters.isEmpty()) {
            return timediff;
        }

        for (final String s : filters) {
            final String digits = s.substring(0, s.length() - 1);
            final char c = Character.toLowerCase(s.charAt(s.length() - 1));
            final long amount = Long.parseLong(digits);

            switch (c) {
            case 'h':
                timediff += 3600000 * amount;
                break;
            case 'd':
                timediff += 86400000 * amount;
                break;
            case 'm':
                timediff += 2628000000L * amount;
                break;
            case 'y':
                timediff += 31536000000L * amount;
                break;
            }
        }

        return (Instant.now().toEpochMilli() - timediff);
    }

    /**
     * Overloads rather than overrides Object.equals: two searches are equal when their raw
     * argument arrays match element by element.
     */
    public boolean equals(final FilterCommentCommand c) {
        return Arrays.equals(args, c.args);
    }

    public boolean isOld() {
        // Five or more whole minutes since ttl counts as old, in either direction of the clock.
        if (Duration.between(ttl, Instant.now()).abs().toMinutes() >= 5) {
            return true;
        }
        return false;
    }

    public String getPlayerName() {
        return senderPlayer.getName();
    }
}
