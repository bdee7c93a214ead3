/*
 * Builds an SQL where clause from key:value arguments to purge comments, and runs it only after
 * the same sender confirms. The constructor does all its work in an asynchronous Bukkit task. For
 * an admin, that task parses the filters into sbWhere and the type flags, then parks the instance
 * in the static awaitingPurges map under the sender's name. A later 'confirm' call creates another
 * instance, which takes the parked one out of the map and runs its purgeComments. That purge
 * deletes from each comment store the flags select, then reloads the plugin.
 */
package org.fentator.comment.commands;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.fentator.comment.AlqCommentPlugin;
import org.fentator.comment.SqlUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

import static org.fentator.comment.AlqCommentPlugin.instance;
import static org.fentator.comment.AlqCommentPlugin.messagePlayer;
import static org.bukkit.ChatColor.RED;

@SuppressWarnings("unused")
public class PurgeCommentCommand extends Command {
    String worldFilter, senderFilter, idFilter;
    Long timeFilter;
    Instant ttl;
    /**
     * All three comment types start selected, so unless a type: argument narrows them, a confirmed
     * purge hits all three stores.
     */
    boolean privateType = true, publicType = true, permissionType = true, pinned = false, isFiltered = false, fresh = true;
    int radiusFilter;
    /**
     * Starts as the six characters "where ". Each filter appends a condition, prefixed by " and "
     * once isFiltered is set, so purgeComments can test the length to see whether anything was
     * added.
     */
    StringBuilder sbWhere = new StringBuilder("where ");
    private boolean gettingAll = false;
    /**
     * Holds at most one pending purge per sender name and is shared by every instance across
     * asynchronous tasks. A new filter request overwrites the earlier one, and a confirm removes
     * it.
     */
    public static ConcurrentHashMap<String, PurgeCommentCommand> awaitingPurges = new ConcurrentHashMap<>();

    public PurgeCommentCommand(CommandSender sender, String[] args, String cmd) {
        super(sender, args, cmd);
        PurgeCommentCommand purge = this;
        Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
            @Override
            public void run() {
                ttl = Instant.now();
                // A confirm runs the filter stored earlier for this sender name, not this new
                // instance, once.
                if (args[0].equalsIgnoreCase("confirm")) {
                    if (awaitingPurges.containsKey(sender.getName())) {
                        // remove returns the parked instance, so the purge uses that instance's
                        // where clause and type flags, not the fields of this confirm instance.
                        awaitingPurges.remove(sender.getName()).purgeComments();
                        messagePlayer(senderPlayer, "Comments matching the filter purged.");
                    } else
                        sender.sendMessage(RED + "There is nothing to confirm.");
                } else {
                    if (sender.hasPermission("alqcomment.admin")) {
                        extractFilters(args);
                        // Removing and then putting leaves the same map as a plain put; the else
                        // branch differs only by telling the sender that the earlier filter was
                        // dropped.
                        if (!awaitingPurges.containsKey(sender.getName())) {
                            awaitingPurges.put(sender.getName(), purge);
                        } else {
                            awaitingPurges.remove(sender.getName());
                            messagePlayer(senderPlayer, "Previous filter replaced.");
                            awaitingPurges.put(sender.getName(), purge);
                        }
                        // strip the leading "where "
                        messagePlayer(senderPlayer, "Filter: " + sbWhere.toString().substring(6));
                        messagePlayer(senderPlayer, "Private: " + privateType + " Public: " + publicType + " Permission: " + permissionType);
                        messagePlayer(senderPlayer, "Type '/purgecomments confirm' to execute.");
                    } else
                        sender.sendMessage(RED + "Permission node 'alqcomment.admin' missing.");
                }
            }
        });
    }

    private void purgeComments() {
        // A length of 6 means sbWhere is still just "where ". Since extractFilters appends
        // sender='none' unless an s: argument is given, this case arises only with s:all and no
        // other condition.
        if (sbWhere.length() == 6) {
            messagePlayer(senderPlayer, "No filters selected. Types do not count as a filter!");
        }else{
            if(privateType){
                SqlUtil.removeFilteredPrivateComments(sbWhere.toString());
            }
            if(publicType){
                SqlUtil.removeFilteredPublicComments(sbWhere.toString());
            }
            if(permissionType){
                SqlUtil.removeFilteredPermissionComments(sbWhere.toString());
            }
            instance.reload();
        }
    }

    private void extractFilters(String[] args) {
        for (String arg : args) {
            if (arg.contains(":")) {
                // Text after a second colon is ignored, and an arg ending in ":" has an empty value.
                String key = arg.split(":")[0];
                String value = arg.split(":", -1)[1];
                switch (key) {
                    case "r":
                        // A non-numeric radius is reported and adds no condition; the remaining
                        // arguments are still processed.
                        if (!isNumeric(value)) {
                            sender.sendMessage(RED + "Radius should be a number.");
                            break;
                        }
                        Location loc = senderPlayer.getLocation();
                        // Example: r:10 with the sender at x=100, z=-50 appends " x between 90.0
                        // and 110.0 and z between -60.0 and -40.0 ". That is a square, and y is
                        // not tested.
                        radiusFilter = Integer.parseInt(value);
                        if (isFiltered)
                            sbWhere.append(" and ");
                        isFiltered = true;
                        sbWhere.append(" x between " + (loc.getX() - radiusFilter) + " and " + (loc.getX() + radiusFilter) + " and z between " + (loc.getZ() - radiusFilter) + " and " + (loc.getZ() + radiusFilter) + " ");
                        break;
                    case "w":
                        if (sender.hasPermission("alqcomment.admin")) {
                            worldFilter = value;
                            if (isFiltered)
                                sbWhere.append(" and ");
                            isFiltered = true;
                            // Single quotes in the value are doubled, the SQL way of writing a
                            // quote inside a string literal, so it's becomes 'it''s'.
                            sbWhere.append(" worldname='" + worldFilter.replace("'", "''") + "' ");
                        } else {
                            sender.sendMessage(RED + "Permission node 'alqcomment.admin' missing. Using your world as a filter.");
                            worldFilter = senderPlayer.getWorld().getName();
                            if (isFiltered)
                                sbWhere.append(" and ");
                            isFiltered = true;
                            sbWhere.append(" worldname='" + worldFilter.replace("'", "''") + "' ");
                        }
                        break;
                    case "s":
                        // s:all adds no sender condition and sets gettingAll, which stops the
                        // default sender='none' from being appended after the loop.
                        if (value.equalsIgnoreCase("all")) {
                            gettingAll = true;
                            break;
                        }
                        senderFilter = value;
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" sender='" + senderFilter.replace("'", "''") + "' ");
                        break;
                    case "t":
                        timeFilter = getTimeFilter(value);
                        if (isFiltered)
                            sbWhere.append(" and ");
                        isFiltered = true;
                        // The cutoff is in epoch milliseconds, so time<= selects comments at or
                        // before it, that is, older than the given span.
                        sbWhere.append(" time<=" + timeFilter + " ");
                        break;
                    case "i":
                        idFilter = value;
                        if (isFiltered) {
                            sbWhere.append(" and ");
                        }
                        isFiltered = true;
                        sbWhere.append(" id='" + idFilter.replace("'", "''") + "' ");
                        break;
                    case "pin":
                        // Only true or false, in any case, add a condition; any other pin value is
                        // ignored.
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
                    case "type":
                        // The substring tests run in priv, pub, perm order and the first match
                        // wins, so type:private keeps only private comments, and an unmatched
                        // value keeps all three. Flags are only ever cleared, so type:priv
                        // type:pub leaves all three false.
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
                }
            }
        }
        // Without an s: argument the clause is limited to sender='none', so purging across every
        // sender requires s:all.
        if (senderFilter == null && !gettingAll) {
            if (isFiltered)
                sbWhere.append(" and ");
            sbWhere.append(" sender='none' ");
        }
    }

    /**
     * Turns a span such as 1d12h into the epoch-millisecond cutoff that far before now. Digits
     * accumulate until a letter closes a pair. A letter with no digits before it, and trailing
     * digits without a unit, are dropped. Example: 1d12h gives 86,400,000 + 43,200,000 =
     * 129,600,000 ms. One m is a twelfth of 365 days, 2,628,000,000 ms, and other letters add
     * nothing. With no pair at all it returns 0, not now, so t: then matches only time<=0.
     */
    private static Long getTimeFilter(String timeSpec) {
        Long timediff = 0L;
        ArrayList<String> filters = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (char c : timeSpec.toCharArray()) {
            if (Character.isDigit(c))
                sb.append(c);
            if (Character.isLetter(c)) {
                if (sb.length() >= 1) {
                    sb.append(c);
                    filters.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
        }
        if (filters.isEmpty()) {
            return timediff;
        }
        // units: y = years, m = months, d = days, h = hours
        for (String filter : filters) {
            String digits = filter.substring(0, filter.length() - 1);
            char unit = Character.toLowerCase(filter.charAt(filter.length() - 1));
            long amount = Long.parseLong(digits);
            switch (unit) {
                case 'y':
                    timediff += 365L * 86400 * 1000 * amount;
                    break;
                case 'm':
                    timediff += 365L * 86400 * 1000 / 12 * amount;
                    break;
                case 'd':
                    timediff += 86400 * 1000 * amount;
                    break;
                case 'h':
                    timediff += 3600 * 1000 * amount;
                    break;
            }
        }
        return Instant.now().toEpochMilli() - timediff;
    }

    public boolean isOld() {
        // True once five or more whole minutes separate ttl from now. ttl is set when the
        // scheduled task starts running, so it is null until then.
        return Duration.between(ttl, Instant.now()).abs().toMinutes() >= 5;
    }

    public String getPlayerName() {
        return senderPlayer.getName();
    }
}
