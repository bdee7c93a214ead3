package org.fentator.comment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in in the stand-in console server, as the README's start command does, and
 * collects what the server prints.
 */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final PrintStream original = System.out;
    private final File root;
    private final boolean plotsquared;
    private Server server;

    TestServer(File root, boolean plotsquared) throws Exception {
        this.root = root;
        this.plotsquared = plotsquared;
        // System.out is redirected before start so the plug-in's startup log is captured.
        // Autoflush keeps every print visible at once.
        System.setOut(new PrintStream(captured, true));
        start();
    }

    private void start() throws Exception {
        // Each start makes a new Server on the same root, so the data folder and comments.db carry
        // over.
        server = new Server(root, plotsquared);
        server.start();
    }

    /** Stops the server, then starts a new one on the same folder. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Writes config.yml, then restarts so the plug-in reads it. */
    void restartWithConfig(String yaml) throws Exception {
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), yaml);
        restart();
    }

    /** Hands each line to the console and returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines)
            server.dispatch(line);
        return output();
    }

    Server server() {
        return server;
    }

    File dataFolder() {
        return new File(root, "plugins/AlqComment");
    }

    String output() {
        String text = captured.toString();
        captured.reset();
        // The captured text is echoed to the real output so it shows in the test log.
        original.print(text);
        return text;
    }

    private Connection database() throws SQLException {
        // Every query opens its own connection to the plug-in's file and closes it afterwards.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "comments.db"));
    }

    /** The first column of each row of the query on comments.db. */
    List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = database(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    void execute(String sql) throws SQLException {
        try (Connection conn = database()) {
            conn.createStatement().execute(sql);
        }
    }

    /** The comment rows that a player was sent, without their dates: "#3 [X] READ TP alice text". */
    static List<String> rows(String output, String player) {
        List<String> rows = new ArrayList<>();
        for (String line : output.split("\n"))
            if (line.startsWith("[" + player + "] #"))
                rows.add(line.substring(player.length() + 3).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d ", ""));
        return rows;
    }

    static int count(String output, String text) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a x a" split on "a" gives 3 pieces, which is 2 matches.
        return output.split(Pattern.quote(text), -1).length - 1;
    }

    static void assertHas(String output, String... expected) {
        for (String line : expected)
            assertTrue(output.contains(line), "missing '" + line + "' in:\n" + output);
    }

    static void assertLacks(String output, String... unexpected) {
        for (String line : unexpected)
            assertFalse(output.contains(line), "unexpected '" + line + "' in:\n" + output);
    }

    @Override
    public void close() throws Exception {
        server.stop();
        // System.out is restored only after stop, so shutdown messages are still captured.
        System.setOut(original);
    }
}
