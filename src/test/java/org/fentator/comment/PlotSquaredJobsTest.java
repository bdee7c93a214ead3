/*
 * Runs the comment commands on a server with PlotSquared loaded and checks the plot rules. These
 * cover who may comment on a plot, on the road or in a world without plots, who gets plot notices,
 * and what /readcomments, /showcomment and /tpcomment reveal. They also cover who may delete, and
 * that togglenotify is stored across restarts. Each test rebuilds the layout from WORLD, gives
 * every player the public node and makes three comments, then drains the setup output.
 */
package org.fentator.comment;

import java.io.File;
import java.util.List;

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

/** The PlotSquared jobs, with the plug-in loaded by the stand-in server started with --plotsquared. */
class PlotSquaredJobsTest {
    /** Plot A (0..9) of olly with adam added, plot B (-10..-1) of sam, the road around them, and a world without plots. */
    static final String[] WORLD = { "plotworld plots", "plot plots 0 0 9 9 olly adam", "plot plots -10 0 -1 9 sam",
            "join olly plots 5 64 5", "join adam plots 6 64 6", "join stan plots 3 64 3", "join sam plots -0.5 64 5", "join rita plots 20 64 20",
            "join wes other 0 64 0" };
    @TempDir
    File root;
    TestServer s;

    /** Comments: 1 by olly in A, 2 by sam in B at x -0.5, 3 by rita on the road. */
    @BeforeEach
    void start() throws Exception {
        // true loads PlotSquared, so plot membership decides who may comment and read.
        s = new TestServer(root, true);
        s.run(WORLD);
        // Everyone gets the public node, so any refusal that follows comes from the plot rules
        // alone.
        for (String p : List.of("olly", "adam", "stan", "sam", "rita", "wes"))
            s.run("perm " + p + " alqcomment.public");
        // sam's x of −0.5 lies in block −1, inside plot B. rita needs alqcomment.p2.out to comment
        // on the road.
        s.run("olly: /comment public in a", "sam: /comment public in b", "perm rita alqcomment.p2.out", "rita: /comment public on road");
        s.output();
    }

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    @Test
    void whoMayCommentWhere() throws Exception {
        // stan is not added to plot A, ron stands on the road without p2.out, and wes is in
        // "other" without alqcomment.p2.other.other. Each refusal also logs a cancelled
        // CommentCreatedEvent.
        String out = s.run("stan: /comment public no", "join ron plots 30 64 30", "perm ron alqcomment.public", "ron: /comment public no",
                "join nell other 5 64 5", "wes: /comment public no");
        assertHas(out, "[stan] [AlqComment] To comment on this plot, you need to be added or have 'alqcomment.p2.all' permission!",
                "[ron] [AlqComment] To comment outside plots you need 'alqcomment.p2.out' permission!",
                "[wes] [AlqComment] To comment on other worlds you need 'alqcomment.p2.other.other' permission!",
                "[console] CommentCreatedEvent was cancelled. Sender: stan", "[console] CommentCreatedEvent was cancelled. Sender: ron",
                "[console] CommentCreatedEvent was cancelled. Sender: wes");
        assertLacks(out, "successfully created", "A new comment has been made in your area!");
        // Once granted, stan and wes both succeed, making five rows. nell in "other" is within
        // range of wes and gets the area notice.
        out = s.run("perm stan alqcomment.p2.all", "stan: /comment public yes", "perm wes alqcomment.p2.other.other", "wes: /comment public yes");
        assertEquals(2, count(out, "successfully created!"));
        assertHas(out, "[nell] [AlqComment] A new comment has been made in your area! Do '/readcomments' to see it!");
        assertEquals(List.of("5"), s.query("select count(*) from PUBLICCOMMENTS"));
    }

    @Test
    void plotNoticeGoesToAddedPlayersInThePlot() throws Exception {
        // adam is added to plot A and gets the plot notice. olly has turned notices off and gets
        // none, and stan, in the plot but not added, gets nothing. The area notice is not sent for
        // a comment on a plot.
        String out = s.run("olly: /alqcomment togglenotify", "adam: /comment public news");
        assertHas(out, "[olly] [AlqComment] Notifications turned off!",
                "[adam] [AlqComment] There is a new comment on this plot! Do '/readcomments -p' to read comments from this plot!");
        assertLacks(out, "[olly] [AlqComment] There is a new", "[stan]", "A new comment has been made in your area!");
    }

    @Test
    void readcommentsShowAndTpInAPlotFollowCanSee() throws Exception {
        s.run("adam: /comment public by adam");
        // Comment 4 is adam's in plot A. stan is not added, so even in creative he sees no plot
        // list and cannot show or teleport to comment 1. olly, the owner, can do both.
        String out = s.run("olly: /readcomments", "olly: /readcomments -p", "stan: /readcomments -p", "gamemode stan creative",
                "stan: /showcomment 1", "stan: /tpcomment 1", "olly: /showcomment 1", "gamemode olly creative", "olly: /tpcomment 1");
        assertEquals(List.of("#1 [X] READ TP olly in a ", "#4 READ TP adam by adam ", "#1 [X] READ TP olly in a "), rows(out, "olly"));
        assertHas(out, "[stan] [AlqComment] No comments that you are allowed to see to display!", "[olly] [AlqComment] Comment[plots]: in a",
                "[server] olly teleported to plots 5.0 64.0 5.0");
        assertLacks(out, "[stan] [AlqComment] Comment[", "stan teleported");
        // With p2.out, stan's plain list shows all four comments without [X]. With alqcomment.mod,
        // his '-p' list shows plot A's 4 and 1 with [X].
        out = s.run("perm stan alqcomment.p2.out", "stan: /readcomments", "stan: /showcomment 2", "perm stan alqcomment.mod", "stan: /readcomments -p");
        assertEquals(List.of("#4 READ TP adam by adam ", "#3 READ TP rita on road ", "#2 READ TP sam in b ", "#1 READ TP olly in a ",
                "#4 [X] READ TP adam by adam ", "#1 [X] READ TP olly in a "), rows(out, "stan"));
        assertHas(out, "[stan] [AlqComment] Comment[plots]: in b");
    }

    @Test
    void readcommentsOffPlotsAndInWorldsWithoutPlots() throws Exception {
        // Both of rita's lists on the road show only road comment 3. adam, moved to the road
        // without p2.out, sees only his own comment in one list and nothing in the other.
        s.run("adam: /comment public by adam", "move adam plots 30 64 30");
        String out = s.run("rita: /readcomments", "rita: /readcomments -p", "adam: /readcomments", "adam: /readcomments -p");
        assertEquals(List.of("#3 [X] READ TP rita on road ", "#3 [X] READ TP rita on road "), rows(out, "rita"));
        assertEquals(List.of("#4 [X] READ TP adam by adam "), rows(out, "adam"));
        assertHas(out, "[adam] [AlqComment] No comments that you are allowed to see to display!");
        s.run("perm wes alqcomment.p2.other.other", "wes: /comment public elsewhere", "join vic other 1 64 1");
        // vic in "other" sees wes's comment there only after gaining alqcomment.p2.other.other.
        out = s.run("vic: /readcomments", "perm vic alqcomment.p2.other.other", "vic: /readcomments");
        assertHas(out, "[vic] [AlqComment] No comments that you are allowed to see to display!");
        assertEquals(List.of("#5 READ TP wes elsewhere "), rows(out, "vic"));
    }

    @Test
    void enteringAPlotCountsItsReadableComments() throws Exception {
        // Stepping from the road into plot A tells adam of 1 comment, then of 2 once he adds his
        // own. stan, not added, is told nothing. sam, entering plot B from the road, hears of its
        // 1 comment.
        String out = s.run("move adam plots 30 64 30", "move adam plots 1 64 1", "adam: /comment public two", "move adam plots 30 64 30",
                "move adam plots 2 64 2", "move stan plots 30 64 30", "move stan plots 2 64 2", "move sam plots -20 64 5", "move sam plots -3 64 3");
        assertHas(out, "[adam] [AlqComment] There is 1 comment on this plot!", "[adam] [AlqComment] There are 2 comments on this plot!",
                "[sam] [AlqComment] There is 1 comment on this plot!");
        assertLacks(out, "[stan]");
        // After adam turns notices off, entering the plot no longer reports a count.
        out = s.run("adam: /alqcomment togglenotify", "move adam plots 30 64 30", "move adam plots 2 64 2");
        assertLacks(out, "on this plot!");
    }

    @Test
    void plotOwnerDeletesCommentsInsideTheirPlot() throws Exception {
        s.run("adam: /comment public by adam");
        // olly owns plot A but cannot delete sam's 2 in plot B. adam is only added, so he cannot
        // delete 1. olly does delete adam's 4 inside his own plot.
        String out = s.run("olly: /delcomment 2", "adam: /delcomment 1", "olly: /delcomment 4");
        assertEquals(List.of("[olly] [AlqComment] Comment 4 removed"), out.lines().filter(l -> l.contains("removed")).toList());
        assertEquals(List.of("1", "2", "3"), s.query("select id from PUBLICCOMMENTS order by id"));
        // With alqcomment.mod.world, adam can delete comment 1.
        s.run("perm adam alqcomment.mod.world", "adam: /delcomment 1");
        assertEquals(List.of("2", "3"), s.query("select id from PUBLICCOMMENTS order by id"));
    }

    @Test
    void togglenotifyIsKeptAcrossRestarts() throws Exception {
        String olly = new Player("olly").getUniqueId().toString();
        // With PlotSquared loaded, the help page lists togglenotify and '-p'.
        String out = s.run("olly: /alqcomment togglenotify", "olly: /alqcomment help");
        assertHas(out, "[olly] [AlqComment] Notifications turned off!", "[olly] /alqcomment togglenotify - Turns the notifications on or off.",
                "[olly] /readcomments -p - Shows a list of comments from the plot you are on.");
        // Turning notices off stores olly's UUID in IGNORINGPLAYERS.
        assertEquals(List.of(olly), s.query("select UUID from IGNORINGPLAYERS"));
        s.restart();
        // WORLD is replayed after the restart so that players and plots exist again for the move
        // checks.
        s.run(WORLD);
        assertLacks(s.run("move olly plots 30 64 30", "move olly plots 5 64 5"), "on this plot!");
        // Toggling again turns notices back on and removes olly's row.
        assertHas(s.run("olly: /alqcomment togglenotify"), "[olly] [AlqComment] Notifications turned on!");
        assertEquals(List.of(), s.query("select UUID from IGNORINGPLAYERS"));
    }
}
