/*
 * Covers the commands that search or delete stored comments by filter: /filtercomments and its
 * pages, /purgecomments with its confirm step, cleaning at start-up, and the repeating task that
 * drops old filter and purge sessions. Every test starts from five comments made through chat,
 * often rewrites their time column directly in comments.db to age them, then checks the printed
 * rows and what stays in the tables. Filter and purge state is kept per player between calls, so
 * page and confirm calls only work after an earlier filter call by the same player.
 */
package org.fentator.comment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.fentator.comment.TestServer.assertHas;
import static org.fentator.comment.TestServer.assertLacks;
import static org.fentator.comment.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Filter, purge, auto-cleaning and session expiry, which read and write comments.db directly. */
class DatabaseJobsTest {
    /**
     * Built from the name alone, this UUID matches the sender stored for bob's comment 4, so it
     * works as an s: filter value.
     */
    static final String BOB = new Player("bob").getUniqueId().toString();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;
    @TempDir
    File root;
    TestServer s;

    /** 1 public, 2 private and pinned, 3 permission: alice in world; 4 public: bob in world; 5 public: carol in nether. */
    @BeforeEach
    void start() throws Exception {
        s = new TestServer(root, false);
        // bob gets only the public node. carol is op, which lets her comment in the nether, and
        // alice as op makes the private and permission comments.
        s.run("join alice world 0 64 0", "op alice", "join bob world 50 64 50", "perm bob alqcomment.public", "join carol nether 0 64 0",
                "op carol", "alice: /comment public hello world", "alice: /comment bob -p for bob", "alice: /comment alqcomment.read.staff staff",
                "bob: /comment public bob says hi", "carol: /comment public nether one");
        // Drains all setup text, so each test's first run returns only its own lines.
        s.output();
    }

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    /**
     * Sets the row's time to now minus millis, making the comment that old; for example, 2 * DAY
     * makes it two days old.
     */
    private void age(String table, int id, long millis) throws Exception {
        s.execute("update " + table + " set time=" + (System.currentTimeMillis() - millis) + " where id=" + id);
    }

    @Test
    void filtercommentsListsWhatMatchesInTheDatabase() throws Exception {
        // s:all matters: without any s: the clause gets sender='none' (shown in the purge test),
        // which matches nothing.
        assertEquals(List.of("#5 [X] READ TP carol nether on..."), rows(s.run("alice: /filtercomments w:nether s:all"), "alice"));
        assertEquals(List.of("#4 [X] READ TP bob bob says ..."), rows(s.run("alice: /filtercomments s:" + BOB), "alice"));
        assertEquals(List.of("#2 [X] READ TP alice for bob "), rows(s.run("alice: /filtercomments type:priv pin:true s:all"), "alice"));
        assertEquals(List.of("#3 [X] READ TP alice staff "), rows(s.run("alice: /filtercomments type:perm i:3 s:all"), "alice"));
        // r:10 keeps comments within 10 blocks of alice's 0,0 on x and z. bob's 4 at 50,50 drops
        // out, yet carol's 5 at 0,0 in the nether stays, so the radius does not restrict the
        // world. Pinned 2 leads, then 5, 3, 1 newest first.
        assertEquals(List.of("#2 [X] READ TP alice for bob ", "#5 [X] READ TP carol nether on...", "#3 [X] READ TP alice staff ",
                "#1 [X] READ TP alice hello wor..."), rows(s.run("alice: /filtercomments r:10 s:all"), "alice"));
        // Comments 1 and 4 are public in world, yet nothing is found, because no s: leaves the
        // default sender filter in place.
        assertHas(s.run("alice: /filtercomments type:pub w:world"), "[alice] [AlqComment] No comments found.");
        // bob lacks showallworlds, so w:nether is replaced by his own world, and r:x is rejected
        // and not applied. He gets 2 (private to him), 4 (his own, with [X]) and 1, but not the
        // permission comment 3.
        String out = s.run("bob: /filtercomments w:nether r:x s:all");
        assertHas(out, "[bob] Permission node 'alqcomment.showallworlds' missing. Using your world as a filter.",
                "[bob] Radius should be a number.");
        assertEquals(List.of("#2 READ TP alice for bob ", "#4 [X] READ TP bob bob says ...", "#1 READ TP alice hello wor..."), rows(out, "bob"));
        out = s.run("bob: /filtercomments s:all");
        assertLacks(out, "SQL", "No comments found.");
        assertEquals(3, rows(out, "bob").size());
    }

    @Test
    void filtercommentsPageReusesTheLastFilter() throws Exception {
        // Adds ids 6 to 15, so world now holds 14 comments (1 to 4 and 6 to 15).
        for (int i = 6; i <= 15; i++)
            s.run("alice: /comment public c" + i);
        String out = s.run("alice: /filtercomments o:asc w:world s:all");
        assertHas(out, "[alice] [AlqComment] Comments [1/2]: ");
        // Ascending order still puts pinned 2 first. Then 1, 3, 4 and 6 to 11 fill page one's ten
        // rows.
        assertEquals("#2 [X] READ TP alice for bob ", rows(out, "alice").get(0));
        // A number alone reuses the stored filter, including o:asc and w:world, so page two holds
        // 12 to 15.
        out = s.run("alice: /filtercomments 2");
        assertHas(out, "[alice] [AlqComment] Comments [2/2]: ");
        assertEquals(List.of("#12 [X] READ TP alice c12 ", "#13 [X] READ TP alice c13 ", "#14 [X] READ TP alice c14 ",
                "#15 [X] READ TP alice c15 "), rows(out, "alice"));
    }

    @Test
    void filterTimeKeepsYoungerAndPurgeTimeTakesOlder() throws Exception {
        // Comment 1 becomes two days old and 4 half a day. t:1d, written in either case, keeps
        // public world comments younger than a day, which leaves only 4. The purge with t:1D
        // removes only what is older than a day, which is comment 1.
        age("PUBLICCOMMENTS", 1, 2 * DAY);
        age("PUBLICCOMMENTS", 4, DAY / 2);
        String out = s.run("alice: /filtercomments t:1d w:world type:pub s:all");
        assertEquals(List.of("#4 [X] READ TP bob bob says ..."), rows(out, "alice"));
        assertEquals(rows(out, "alice"), rows(s.run("alice: /filtercomments t:1D w:world type:pub s:all"), "alice"));
        s.run("alice: /purgecomments t:1D s:all", "alice: /purgecomments confirm");
        assertEquals(List.of("2", "3", "4", "5"), s.query("select id from PUBLICCOMMENTS union select id from PRIVATECOMMENTS"
                + " union select id from PERMISSIONCOMMENTS order by id"));
    }

    @Test
    void purgeBuildsItsClauseFromTheFilters() throws Exception {
        // Each filter adds one condition joined by "and": r:5 becomes x and z between −5 and 5
        // around alice, pin:true becomes pinned='1', and t: becomes a time cutoff. The span counts
        // 1y as 365 days (31,536,000,000 ms) and 1m as 2,628,000,000 ms, about 30.4 days, so m
        // means months here. The bound, now minus span, is checked to within a minute.
        String out = s.run("alice: /purgecomments w:world i:3 pin:true r:5 s:" + BOB + " t:1y2m3d4h");
        long span = 31536000000L + 2 * 2628000000L + 3 * DAY + 4 * 3600000L;
        Matcher clause = Pattern.compile("Filter:  worldname='world'  and  id='3'  and  pinned='1'  and  x between -5.0 and 5.0 and z between"
                + " -5.0 and 5.0  and  sender='" + BOB + "'  and  time<=(\\d+) \n").matcher(out);
        assertTrue(clause.find(), out);
        assertTrue(Math.abs(Long.parseLong(clause.group(1)) - (System.currentTimeMillis() - span)) < 60000, out);
        // A second filter replaces the first. type:perm shows in the three kind flags rather than
        // in the clause, and with no s: the clause ends in sender='none'.
        out = s.run("alice: /purgecomments type:perm pin:false");
        assertHas(out, "[alice] [AlqComment] Previous filter replaced.", "[alice] [AlqComment] Filter:  pinned='0'  and  sender='none' \n",
                "[alice] [AlqComment] Private: false Public: false Permission: true");
        // bob lacks alqcomment.admin, so no filter is stored for him and confirm has nothing to
        // run.
        out = s.run("bob: /purgecomments w:world s:all", "bob: /purgecomments confirm");
        assertHas(out, "[bob] Permission node 'alqcomment.admin' missing.", "[bob] There is nothing to confirm.");
    }

    @Test
    void purgeConfirmDeletesTheMatchesForGood() throws Exception {
        // Only bob's public comment 4 matches. alice's list then shows 2, 3 and 1, while 5 sits in
        // the nether, outside her world.
        String out = s.run("alice: /purgecomments w:world type:pub s:" + BOB, "alice: /purgecomments confirm", "alice: /readcomments");
        assertHas(out, "Type '/purgecomments confirm' to execute.", "[alice] [AlqComment] Comments matching the filter purged.");
        assertEquals(List.of("#2 [X] READ TP alice for bob ", "#3 [X] READ TP alice staff ", "#1 [X] READ TP alice hello wor..."),
                rows(out, "alice"));
        s.restart();
        // Still three rows after a restart, so the purge deleted rows from the database rather
        // than only from memory.
        assertEquals(3, rows(s.run("join alice world 0 64 0", "op alice", "alice: /readcomments"), "alice").size());
    }

    @Test
    void autoCleaningAtStartRemovesOldComments() throws Exception {
        // Comment 1 becomes 31 days old, 3 is set 30 days back (a little more by the time the
        // server starts), and 4 is 29 days old. Only 1 and 3 are removed.
        age("PUBLICCOMMENTS", 1, 31 * DAY);
        age("PERMISSIONCOMMENTS", 3, 30 * DAY);
        age("PUBLICCOMMENTS", 4, 29 * DAY);
        s.restartWithConfig("auto-cleaning:\n  enabled: true\n  days: 30\n");
        String out = s.output();
        assertHas(out, "[AlqComment] Removing comment:  ID: 1 ", "[AlqComment] Removing comment:  PermissionNode: alqcomment.read.staff ID: 3 ");
        assertLacks(out, "ID: 4 ");
        assertEquals(List.of("#2 [X] READ TP alice for bob ", "#4 [X] READ TP bob bob says ..."),
                rows(s.run("join alice world 0 64 0", "op alice", "alice: /readcomments"), "alice"));
        assertEquals(List.of("0"), s.query("select count(*) from PUBLICCOMMENTS where id=1"));
        // With cleaning disabled, comment 4, still under the limit, survives another start.
        s.restartWithConfig("auto-cleaning:\n  enabled: false\n  days: 30\n");
        assertHas(s.output(), "[AlqComment] Cleaning comments not enabled!");
        assertEquals(List.of("1"), s.query("select count(*) from PUBLICCOMMENTS where id=4"));
    }

    /**
     * Loads the session class by name through the class loader of the plug-in's first repeating
     * task. It reads the public static map keyed by player name ('filters' for
     * FilterCommentCommand, 'awaitingPurges' otherwise), then sets that player's private ttl to
     * 301 seconds in the past.
     */
    private void expire(String session, String player) throws Exception {
        Class<?> type = s.server().getScheduler().getRepeatingTasks().get(0).getClass().getClassLoader()
                .loadClass("org.fentator.comment.commands." + session);
        Object found = ((Map<?, ?>) type.getField(session.startsWith("Filter") ? "filters" : "awaitingPurges").get(null)).get(player);
        Field ttl = type.getDeclaredField("ttl");
        ttl.setAccessible(true);
        ttl.set(found, Instant.now().minusSeconds(301));
    }

    @Test
    void repeatingTaskDropsOldSessionsOnly() throws Exception {
        // Opens four sessions: filters for alice and bob, purges for alice and carol. Only alice's
        // two are aged afterwards.
        s.run("join bob world 50 64 50", "alice: /filtercomments w:world s:all", "bob: /filtercomments s:all",
                "alice: /purgecomments w:world s:all", "carol: /purgecomments w:nether s:all");
        expire("FilterCommentCommand", "alice");
        expire("PurgeCommentCommand", "alice");
        // Runs each repeating task once by hand instead of waiting for the scheduler.
        s.server().getScheduler().getRepeatingTasks().forEach(Runnable::run);
        String out = s.run("alice: /filtercomments 1", "bob: /filtercomments 1", "alice: /purgecomments confirm", "carol: /purgecomments confirm");
        // alice's page and confirm find nothing because her sessions were dropped. bob's filter
        // still pages three rows, and carol's purge still runs and empties the nether.
        assertHas(out, "[alice] [AlqComment] No comments found.", "[alice] There is nothing to confirm.",
                "[carol] [AlqComment] Comments matching the filter purged.");
        assertEquals(3, rows(out, "bob").size());
        assertEquals(List.of("0"), s.query("select count(*) from PUBLICCOMMENTS where worldname='nether'"));
    }
}
