/*
 * Drives the plug-in's player commands end to end with PlotSquared off. Each test starts a server
 * on its own temporary folder, hands console lines to it through TestServer, and checks both the
 * printed text and, where it matters, the rows left in comments.db. The lines include joins, op
 * and perm grants, gamemode changes and "name: /command" lines. Each run or output call drains the
 * captured text, so every assertion sees only what that call's lines printed. The server is
 * stopped after each test, which also puts back the System.out that TestServer replaced.
 */
package org.fentator.comment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.fentator.comment.TestServer.assertHas;
import static org.fentator.comment.TestServer.assertLacks;
import static org.fentator.comment.TestServer.count;
import static org.fentator.comment.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The core jobs, run through the stand-in console server as a player would. */
class CoreJobsTest {
    /**
     * JUnit gives each test method a new empty folder, so every test begins with no config.yml and
     * no comments.db.
     */
    @TempDir
    File root;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        // false starts the server without PlotSquared, which is why '-p' is later answered with a
        // "not loaded" message.
        s = new TestServer(root, false);
    }

    @AfterEach
    void stop() throws Exception {
        // Besides stopping the server, close restores System.out; without it later tests would
        // keep printing into this server's buffer.
        s.close();
    }

    @Test
    void startWritesDefaultsAndTablesAndRestartKeepsComments() throws Exception {
        // The constructor captured stdout before starting the server, so this first drain returns
        // the start-up log.
        String out = s.output();
        assertHas(out, "[AlqComment] AlqComment 1.4.1 'Ares' is up and running!");
        assertLacks(out, "SQLITE_ERROR");
        // With no config.yml present, the plug-in writes these defaults byte for byte: cleaning
        // off after 30 days, notifications on within 150 blocks.
        assertEquals("auto-cleaning:\n  enabled: false\n  days: 30\nnotification:\n  enabled: true\n  radius: 150\n",
                Files.readString(new File(s.dataFolder(), "config.yml").toPath()));
        // The four tables exist after the first start, listed here in name order.
        assertEquals(List.of("IGNORINGPLAYERS", "PERMISSIONCOMMENTS", "PRIVATECOMMENTS", "PUBLICCOMMENTS"),
                s.query("select name from sqlite_master where type='table' order by name"));
        // Being op lets alice make both kinds: comment 1 is public and comment 2 is private to
        // bob.
        s.run("join alice world 0 64 0", "op alice", "join bob world 0 64 0", "alice: /comment public first", "alice: /comment bob second");
        // The restart uses the same folder, so only what comments.db holds is carried into the new
        // server.
        s.restart();
        out = s.run("join alice world 0 64 0", "op alice", "alice: /readcomments", "alice: /comment public third");
        // Both comments are read back newest first after the restart, and the next comment gets id
        // 3 rather than 1, so ids continue from the stored rows.
        assertEquals(List.of("#2 [X] READ TP alice second ", "#1 [X] READ TP alice first "), rows(out, "alice"));
        assertHas(out, "Comment with id 3 successfully created!");
    }

    @Test
    void alqcommentShowsCreditsHelpAndReloadsFromTheDatabase() throws Exception {
        // Two of the three non-reload calls print the help page, which is why the reload line is
        // counted exactly twice, and reload without its node is refused.
        String out = s.run("join alice world 0 64 0", "alice: /alqcomment", "alice: /alqcomment help", "alice: /alqcomment anything",
                "alice: /alqcomment reload");
        assertHas(out, "[alice] AlqComment version 1.4.1 \"Ares\"", "[alice] /alqcomment help - shows help page.",
                "[alice] Permission node 'alqcomment.reload' missing.");
        assertEquals(2, count(out, "/alqcomment reload - reloads lists."));
        assertLacks(out, "togglenotify");
        // This row goes straight into the table, so the plug-in only sees it after reload re-reads
        // the database. Its sender bob has never joined this server, and the author prints as
        // null.
        s.execute("insert into PUBLICCOMMENTS values (7, '" + new Player("bob").getUniqueId() + "', 0, 'world', 1, 64, 1, 0, 0, 'from db', 0)");
        out = s.run("perm alice alqcomment.reload", "alice: /alqcomment reload", "alice: /readcomments");
        assertEquals(List.of("#7 READ TP null from db"), rows(out, "alice"));
    }

    @Test
    void publicCommentNeedsItsNodeAndPinNeedsPinNode() throws Exception {
        String out = s.run("join alice world 1.5 64 2.5", "alice: /comment public hello there");
        assertHas(out, "[alice] [AlqComment] Permission node 'alqcomment.public' missing. You cannot make public comments.");
        // '-p' with the public node but without alqcomment.pin still creates comment 1, unpinned.
        // Once the pin node is granted, comment 2 is stored with pinned 1.
        out = s.run("perm alice alqcomment.public", "alice: /comment public -p first", "perm alice alqcomment.pin",
                "alice: /comment public -p second");
        assertHas(out, "Permission node 'alqcomment.pin' missing. Comment is not pinned.", "Comment with id 1 successfully created!",
                "Comment with id 2 successfully created!");
        // The fractional coordinates come back as given (1.5 and 2.5). The two spaces after each
        // text show that the stored text ends with a space.
        assertEquals(List.of("1 0 first  1.5 2.5", "2 1 second  1.5 2.5"),
                s.query("select id||' '||pinned||' '||comment||' '||x||' '||z from PUBLICCOMMENTS order by id"));
    }

    @Test
    void privateCommentGoesToTheNamedPlayersOnly() throws Exception {
        s.run("join alice world 0 64 0", "join bob world 0 64 0", "join carol world 0 64 0", "join dave world 0 64 0");
        // Without alqcomment.private, both a single name and a comma list are refused, and neither
        // creates a row.
        String out = s.run("alice: /comment bob hi", "alice: /comment bob,carol hi");
        assertEquals(2, count(out, "Permission node 'alqcomment.private' missing. You cannot make private comments."));
        // "Bob" still matches bob. A lone unknown name creates nothing and uses up no id. In
        // "bob,zed" the unknown name is dropped and the rest is kept, so only ids 1 to 3 exist.
        out = s.run("perm alice alqcomment.private", "alice: /comment bob for bob", "alice: /comment Bob,carol for both",
                "alice: /comment zed lost", "alice: /comment bob,zed partly");
        assertHas(out, "Playername 'zed' was not found!", "Player list is empty. Comment was not created.",
                "Comment with id 3 successfully created!");
        assertLacks(out, "Comment with id 4");
        UUID bob = new Player("bob").getUniqueId();
        // Receivers are stored as UUIDs joined by '|', in the order they were named.
        assertEquals(List.of(bob + "|" + new Player("carol").getUniqueId()),
                s.query("select receivers from PRIVATECOMMENTS where id=2"));
        // Each reader sees only the comments naming them. dave is named in none, so he gets the
        // empty-list message.
        out = s.run("bob: /readcomments", "carol: /readcomments", "dave: /readcomments");
        assertEquals(List.of("#3 READ TP alice partly ", "#2 READ TP alice for both ", "#1 READ TP alice for bob "), rows(out, "bob"));
        assertEquals(List.of("#2 READ TP alice for both "), rows(out, "carol"));
        assertHas(out, "[dave] [AlqComment] No comments that you are allowed to see to display!");
        // ed is offline and eddie, whose name starts with "ed", is online. The name still resolves
        // to ed's UUID, as comment 4.
        s.run("join ed world 0 64 0", "quit ed", "join eddie world 0 64 0", "alice: /comment ed offline ed");
        assertEquals(List.of(new Player("ed").getUniqueId().toString()), s.query("select receivers from PRIVATECOMMENTS where id=4"));
    }

    @Test
    void permissionCommentIsReadByNodeHoldersAuthorAndAdmins() throws Exception {
        s.run("join alice world 0 64 0", "join bob world 0 64 0", "join carol world 0 64 0", "join ann other 0 64 0");
        String out = s.run("carol: /comment alqcomment.read.staff x");
        assertHas(out, "Permission node 'alqcomment.permmission' missing. You cannot make permission based comments.");
        // bob's grant uses a capital S and he still reads the comment. ann is in another world and
        // reads through alqcomment.admin, the author alice reads her own, and carol with no node
        // is refused.
        s.run("perm alice alqcomment.permmission", "alice: /comment alqcomment.read.staff staff only", "perm bob alqcomment.read.Staff",
                "perm ann alqcomment.admin");
        out = s.run("alice: /showcomment 1", "bob: /showcomment 1", "carol: /showcomment 1", "ann: /showcomment 1");
        assertHas(out, "[alice] [AlqComment] Comment[world]: staff only", "[bob] [AlqComment] Comment[world]: staff only",
                "[carol] [AlqComment] ID: 1  cannot be seen by you.", "[ann] [AlqComment] Comment[world]: staff only");
    }

    @Test
    void readRulesAcrossWorlds() throws Exception {
        s.run("join bob other 0 64 0", "join carol other 0 64 0", "join alice world 0 64 0", "op alice", "alice: /comment public pub",
                "alice: /comment bob priv");
        // Without alqcomment.showallworlds, bob in "other" cannot show either comment from
        // "world". With it he sees the public one and the private one addressed to him, while
        // carol, not a receiver, still cannot see 2. /readcomments stays limited to bob's own
        // world, which has no comments.
        String out = s.run("bob: /showcomment 1", "bob: /showcomment 2", "perm bob alqcomment.showallworlds", "perm carol alqcomment.showallworlds",
                "bob: /showcomment 1", "bob: /showcomment 2", "carol: /showcomment 2", "bob: /readcomments");
        assertHas(out, "[bob] [AlqComment] ID: 1  cannot be seen by you.", "[bob] [AlqComment] ID: 2  cannot be seen by you.",
                "[bob] [AlqComment] Comment[world]: pub", "[bob] [AlqComment] Comment[world]: priv",
                "[carol] [AlqComment] ID: 2  cannot be seen by you.", "[bob] [AlqComment] There are no comments on this world!");
    }

    @Test
    void readcommentsListsPinnedFirstNewestFirstTenAPage() throws Exception {
        s.run("join alice world 0 64 0", "op alice", "join bob world 0 64 0", "join mia world 0 64 0", "perm mia alqcomment.mod.world",
                "join max other 0 64 0", "perm max alqcomment.mod.world");
        // Ids 1 to 10 are plain public comments. Id 11 is pinned, 12 has nine letters and 13 is
        // longer.
        for (int i = 1; i <= 10; i++)
            s.run("alice: /comment public c" + i);
        s.run("alice: /comment public -p pinned", "alice: /comment public abcdefghi", "alice: /comment public hello there friends");
        String out = s.run("bob: /readcomments");
        assertHas(out, "[bob] [AlqComment] Comments [1/2]: ", "[bob]  <- ->");
        List<String> page = rows(out, "bob");
        assertEquals(10, page.size());
        // The pinned 11 leads even though 12 and 13 are newer, and the rest follow newest first.
        // 'hello there friends' shows as 'hello the...' while 'abcdefghi' shows whole. Thirteen
        // comments at ten a page make two pages.
        assertEquals(List.of("#11 READ TP alice pinned ", "#13 READ TP alice hello the...", "#12 READ TP alice abcdefghi ",
                "#10 READ TP alice c10 "), page.subList(0, 4));
        // Page 2 holds the remaining three rows. mia moderates this world, and her bare /comment
        // lists the comments with [X] on them. max holds the same node but stands in "other",
        // where '-p' is ignored and there is nothing to list.
        out = s.run("bob: /readcomments 2", "mia: /comment", "max: /readcomments -p");
        assertEquals(List.of("#3 READ TP alice c3 ", "#2 READ TP alice c2 ", "#1 READ TP alice c1 "), rows(out, "bob"));
        assertHas(out, "[bob] [AlqComment] Comments [2/2]: ", "[max] [AlqComment] PlotSquared is not loaded. Ignoring '-p' argument.",
                "[max] [AlqComment] There are no comments on this world!");
        assertEquals("#11 [X] READ TP alice pinned ", rows(out, "mia").get(0));
    }

    @Test
    void showcommentAnswersUnknownIdsAndWords() throws Exception {
        // A missing id 9 gets "does not exists", and the word "one" and a bare /showcomment
        // produce the two usage lines.
        String out = s.run("join alice world 0 64 0", "op alice", "alice: /comment public text", "alice: /showcomment 1",
                "alice: /showcomment 9", "alice: /showcomment one", "alice: /showcomment");
        assertHas(out, "[alice] [AlqComment] Comment[world]: text", "[alice] [AlqComment] ID: 9 does not exists!",
                "[alice] [AlqComment] /showcomment ID", "[alice] /showcomment <id>");
    }

    @Test
    void tpcommentByGamemodeAndNode() throws Exception {
        s.run("join alice world 10.5 70 -3.5", "op alice", "alice: /comment public here", "join bob world 0 64 0");
        // Survival and adventure are both refused without a node, and nobody is teleported.
        String out = s.run("bob: /tpcomment 1", "gamemode bob adventure", "bob: /tpcomment 1");
        assertEquals(2, count(out, "'alqcomment.tpsurv' or 'alqcomment.admin' or be in Creative/Spectator gamemode"));
        assertLacks(out, "teleported");
        // Spectator mode, then survival with alqcomment.tpsurv, both teleport bob. The two moves
        // are reported at y 70.0 and y 65.0 with the same x and z, and an unknown id is answered
        // as missing.
        out = s.run("gamemode bob spectator", "bob: /tpcomment 1", "gamemode bob survival", "perm bob alqcomment.tpsurv", "bob: /tpcomment 1",
                "bob: /tpcomment 9");
        assertHas(out, "[server] bob teleported to world 10.5 70.0 -3.5 (yaw 0.0, pitch 0.0)",
                "[server] bob teleported to world 10.5 65.0 -3.5 (yaw 0.0, pitch 0.0)", "[bob] [AlqComment] ID: 9 does not exists!");
    }

    @Test
    void delcommentByAuthorModeratorsOrRefusal() throws Exception {
        s.run("join alice world 0 64 0", "op alice", "join bob world 0 64 0", "join max other 0 64 0", "perm max alqcomment.mod.world",
                "join mod world 0 64 0", "perm mod alqcomment.mod");
        for (int i = 1; i <= 4; i++)
            s.run("alice: /comment public c" + i);
        // bob is neither the author nor a moderator, and max's alqcomment.mod.world is held in
        // another world, so both are refused. A word or a missing id gives usage text.
        String out = s.run("bob: /delcomment 1", "max: /delcomment 1", "bob: /delcomment one", "bob: /delcomment");
        assertEquals(2, count(out, "You have to be a sender of this comment or have a permision node: 'alqcomment.mod'"));
        assertHas(out, "[bob] [AlqComment] /delcomment ID", "[bob] /delcomment <id>[,<id>...]");
        // A world moderator in this world, a holder of alqcomment.mod (deleting "2,3" in one call)
        // and the author each remove their comments, which empties the table.
        out = s.run("perm bob alqcomment.mod.world", "bob: /delcomment 1", "mod: /delcomment 2,3", "alice: /delcomment 4");
        assertHas(out, "[bob] [AlqComment] Comment 1 removed", "[mod] [AlqComment] Comment 2 removed", "[mod] [AlqComment] Comment 3 removed",
                "[alice] [AlqComment] Comment 4 removed");
        assertEquals(List.of("0"), s.query("select count(*) from PUBLICCOMMENTS"));
        assertEquals(List.of(), rows(s.run("alice: /readcomments"), "alice"));
    }

    @Test
    void notifierTellsReadersWithinTheRadius() throws Exception {
        String notice = "A new comment has been made in your area!";
        // near is about 210.7 blocks away (149 on x and 149 on z) yet is told, while far, exactly
        // 150 on x, is not. The radius therefore bounds each axis separately, and 150 itself lies
        // outside it.
        s.run("join alice world 0 64 0", "op alice", "join near world 149 64 -149", "join far world 150 64 0", "join away other 1 64 1");
        // far gets no output at all, not even for the private comment addressed to him, and away
        // in another world gets nothing.
        String out = s.run("alice: /comment public all", "alice: /comment far only far");
        assertHas(out, "[near] [AlqComment] " + notice);
        assertLacks(out, "[far]", "[away]");
        // This config has no auto-cleaning keys. With a radius of 10, near at 9,9 is told and out
        // at 11 on x is not.
        s.restartWithConfig("notification:\n  enabled: true\n  radius: 10\n");
        s.run("join alice world 0 64 0", "op alice", "join near world 9 64 9", "join out world 11 64 0");
        out = s.run("alice: /comment public small");
        assertHas(out, "[near] [AlqComment] " + notice);
        assertLacks(out, "[out]");
        // With notifications disabled, a player well inside the old radius gets no notice.
        s.restartWithConfig("notification:\n  enabled: false\n");
        s.run("join alice world 0 64 0", "op alice", "join near world 9 64 9");
        assertLacks(s.run("alice: /comment public quiet"), notice);
    }

    @Test
    void dateUsesTheTwentyFourHourClock() {
        // Builds the epoch milliseconds of 21:30 local time in the JVM's zone. getDate must print
        // hour 21, not 09, which proves a 24-hour pattern.
        long evening = LocalDateTime.of(2026, 3, 4, 21, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("2026-03-04 21:30", new PublicComment(false, evening, 1, UUID.randomUUID(), "", "world", 0, 0, 0, 0, 0).getDate());
    }
}
