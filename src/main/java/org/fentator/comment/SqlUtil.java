/*
 * Stores comments in a SQLite file in the plugin's data folder, with one table per comment kind
 * (public, permission, private) and a table of player UUIDs. The three comment tables share the
 * sender, time, location, text and pinned columns, and each maps a row to a comment object built
 * with the same argument order. Create builds the tables and then calls updateID, which hands the
 * largest stored id to the plugin; loadDB reads every table into the plugin's memory. Each
 * operation opens its own connection from url, closes it through try-with-resources, and prints
 * then swallows any SQLException. Most work runs on Bukkit async tasks, but the filtered load and
 * remove methods run on the caller's thread.
 */
package org.fentator.comment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.UUID;

import org.fentator.comment.commands.FilterCommentCommand;
import org.bukkit.Bukkit;

public class SqlUtil {
	/**
	 * Resolved during class initialisation, so AlqCommentPlugin.instance must already be assigned
	 * before SqlUtil is first used, or initialisation fails with a NullPointerException.
	 */
	static File dbFile = new File(AlqCommentPlugin.instance.getDataFolder(), "comments.db");
	/**
	 * Every method opens a fresh connection from this url rather than sharing one.
	 */
	static String url = "jdbc:sqlite:" + dbFile.toString();
	/**
	 * then runs on the creating thread once the tables exist.
	 */
	public static void Create(Runnable then) {
		// Create returns at once and the table work happens off the main server thread.
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@SuppressWarnings({ "unused", "resource" })
			@Override
			public void run() {
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						Statement stmt = conn.createStatement();
						// IF NOT EXISTS makes repeated startups harmless; pinned is stored as a
						// bit and read back with getBoolean.
						String sql = "CREATE TABLE IF NOT EXISTS PUBLICCOMMENTS (\n" + 
								"	id BIGINT PRIMARY KEY,\n" + 
								"	sender text,\n" + 
								"	time timestamp,\n" + 
								"	worldname text,\n" + 
								" x DOUBLE,\n" + 
								"	y DOUBLE,\n" + 
								"	z DOUBLE,\n" + 
								"	yaw FLOAT,\n" + 
								"	pitch FLOAT,\n" +
								"	comment text,\n" + 
								"	pinned bit\n" + 
								");";
						stmt.execute(sql);
						// Same columns as the public table plus perm, which holds the permission
						// string passed to PermissionComment.
						sql = "CREATE TABLE IF NOT EXISTS PERMISSIONCOMMENTS (\n" + 
								"	id BIGINT PRIMARY KEY,\n" + 
								"	sender text,\n" + 
								"	time timestamp,\n" + 
								"	worldname text,\n" + 
								" x DOUBLE,\n" + 
								"	y DOUBLE,\n" + 
								"	z DOUBLE,\n" + 
								"	yaw FLOAT,\n" + 
								"	pitch FLOAT,\n" +
								"	comment text,\n" + 
								"	perm text,\n" +
								"	pinned bit\n" + 
								");";
						stmt.execute(sql);
						// receivers is the only extra column here; loadPrivateComments splits it
						// back into a UUID list.
						sql = "CREATE TABLE IF NOT EXISTS PRIVATECOMMENTS (\n" + 
								"	id BIGINT PRIMARY KEY,\n" + 
								"	sender text,\n" + 
								"	time timestamp,\n" + 
								"	worldname text,\n" + 
								" x DOUBLE,\n" + 
								"	y DOUBLE,\n" + 
								"	z DOUBLE,\n" + 
								"	yaw FLOAT,\n" + 
								"	pitch FLOAT,\n" +
								"	comment text,\n" + 
								"	receivers text,\n" +
								"	pinned bit\n" + 
								");";
						stmt.execute(sql);
						// UUID is the primary key, so inserting the same player twice fails and
						// addIgnoringPlayer prints the error.
						sql = "CREATE TABLE IF NOT EXISTS IGNORINGPLAYERS ( `UUID` TEXT, PRIMARY KEY(`UUID`) );";
						stmt.execute(sql);
					}
				} catch (SQLException e) {
					// Even after a failure here, updateID and then still run, against tables that
					// may not exist.
					System.out.println(e.getMessage());
				}
				// updateID schedules a task of its own, so the plugin's id may not yet be set when
				// then runs.
				updateID();
				then.run();
			}
		});
	}
	
	/**
	 * then, unless null, runs on the loading thread once the comments are in memory.
	 */
	public static void loadDB(Runnable then) {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				// The three comment loaders run one after another on this task, while
				// loadIgnoringPlayers schedules a further task, so then can run before
				// ignoringNotifications is filled.
				loadPermissionComments();
				loadPrivateComments();
				loadPublicComments();
				loadIgnoringPlayers();
				if (then != null)
					then.run();
			}
		});
	}
	
	private static void loadIgnoringPlayers() {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						PreparedStatement st;
						String sql = "SELECT * FROM IGNORINGPLAYERS";
						st = conn.prepareStatement(sql);
						ResultSet rs = st.executeQuery();
						while (rs.next()) {
							// A malformed UUID string throws IllegalArgumentException, which the
							// SQLException handler does not catch.
							AlqCommentPlugin.ignoringNotifications.add(UUID.fromString(rs.getString("UUID")));
						}
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage());
				}
			}
		});
	}

	private static void loadPublicComments() {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "SELECT * FROM PUBLICCOMMENTS";
				st = conn.prepareStatement(sql);
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
						// The timestamp becomes epoch milliseconds through getTime, and each row
						// is handed to AlqCommentPlugin.loadComment.
						AlqCommentPlugin.loadComment(new PublicComment(
								rs.getBoolean("pinned"),
								rs.getTimestamp("time").getTime(),
								rs.getLong("id"), 
								UUID.fromString(rs.getString("sender")), 
								rs.getString("comment"), 
								rs.getString("worldname"), 
								rs.getDouble("x"), 
								rs.getDouble("y"), 
								rs.getDouble("z"),
								rs.getFloat("yaw"),
								rs.getFloat("pitch")));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	private static void loadPrivateComments() {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "SELECT * FROM PRIVATECOMMENTS";
				st = conn.prepareStatement(sql);
				ResultSet rs = st.executeQuery();

				while (rs.next()) {
					ArrayList<UUID> playerlist = new ArrayList<>();
					// receivers are stored as UUIDs joined by '|'
					String rec = rs.getString("receivers");
					// For "a|b", split yields two UUIDs; a value with no separator is parsed whole
					// as one. The pipe is escaped because split takes a regex.
					if (rec.contains("|")) {
						for (String s : rs.getString("receivers").split("\\|")) {
							playerlist.add(UUID.fromString(s));
						}
					} else {
						playerlist.add(UUID.fromString(rec));
					}

						AlqCommentPlugin.loadComment(new PrivateComment(
								rs.getBoolean("pinned"),
								rs.getTimestamp("time").getTime(), 
								rs.getLong("id"), 
								UUID.fromString(rs.getString("sender")), 
								rs.getString("comment"), 
								rs.getString("worldname"), 
								rs.getDouble("x"), 
								rs.getDouble("y"), 
								rs.getDouble("z"),
								rs.getFloat("yaw"),
								rs.getFloat("pitch"),
								playerlist));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * statement is a complete SELECT built by the caller and run as given on the caller's thread.
	 * It must return every column read below, including receivers, and the rows go to the command
	 * rather than to the plugin.
	 */
	public static void loadFilteredPrivateComments(FilterCommentCommand filterCommentCommand, String statement) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st = conn.prepareStatement(statement);
				ResultSet rs = st.executeQuery();
				
				while (rs.next()) {
					ArrayList<UUID> playerlist = new ArrayList<>();
					String rec = rs.getString("receivers");
					if (rec.contains("|")) {
						for (String s : rs.getString("receivers").split("\\|")) {
							playerlist.add(UUID.fromString(s));
						}
					} else {
						playerlist.add(UUID.fromString(rec));
					}
					
					filterCommentCommand.loadComment(new PrivateComment(
							rs.getBoolean("pinned"),
							rs.getTimestamp("time").getTime(), 
							rs.getLong("id"), 
							UUID.fromString(rs.getString("sender")), 
							rs.getString("comment"), 
							rs.getString("worldname"), 
							rs.getDouble("x"), 
							rs.getDouble("y"), 
							rs.getDouble("z"),
							rs.getFloat("yaw"),
							rs.getFloat("pitch"),
							playerlist));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Same as loadFilteredPrivateComments but for public rows, which have no receivers column.
	 */
	public static void loadFilteredPublicComments(FilterCommentCommand filterCommentCommand, String statement) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st = conn.prepareStatement(statement);
				ResultSet rs = st.executeQuery();
				
				while (rs.next()) {
					filterCommentCommand.loadComment(new PublicComment(
							rs.getBoolean("pinned"),
							rs.getTimestamp("time").getTime(),
							rs.getLong("id"), 
							UUID.fromString(rs.getString("sender")), 
							rs.getString("comment"), 
							rs.getString("worldname"), 
							rs.getDouble("x"), 
							rs.getDouble("y"), 
							rs.getDouble("z"),
							rs.getFloat("yaw"),
							rs.getFloat("pitch")));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * The caller's SELECT must include the perm column, which PermissionComment takes before the
	 * coordinates.
	 */
	public static void loadFilteredPermissionComments(FilterCommentCommand filterCommentCommand, String statement) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st = conn.prepareStatement(statement);
				ResultSet rs = st.executeQuery();
								
				while (rs.next()) {
					filterCommentCommand.loadComment(new PermissionComment(
							rs.getBoolean("pinned"),
							rs.getTimestamp("time").getTime(),
							rs.getInt("id"), 
							UUID.fromString(rs.getString("sender")), 
							rs.getString("comment"), 
							rs.getString("worldname"), 
							rs.getString("perm"),
							rs.getDouble("x"), 
							rs.getDouble("y"), 
							rs.getDouble("z"),
							rs.getFloat("yaw"),
							rs.getFloat("pitch")));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	private static void loadPermissionComments() {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "SELECT * FROM PERMISSIONCOMMENTS";
				st = conn.prepareStatement(sql);
				ResultSet rs = st.executeQuery();

				while (rs.next()) {
					AlqCommentPlugin.loadComment(new PermissionComment(
							rs.getBoolean("pinned"),
							rs.getTimestamp("time").getTime(),
							rs.getInt("id"), 
							UUID.fromString(rs.getString("sender")), 
							rs.getString("comment"), 
							rs.getString("worldname"), 
							rs.getString("perm"),
							rs.getDouble("x"), 
							rs.getDouble("y"), 
							rs.getDouble("z"),
							rs.getFloat("yaw"),
							rs.getFloat("pitch")));
				}
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Runs asynchronously and passes the result to AlqCommentPlugin.setID, so callers cannot rely
	 * on the id being set when this returns.
	 */
	public static void updateID() {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				long id = 0;
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						PreparedStatement st;
						// Example: with a public max of 12, a permission max of 40 and an empty
						// private table (NULL), the union holds 12, 40 and NULL, and the outer MAX
						// ignores NULL to give 40. If all three tables are empty, the result is
						// NULL.
						String sql = "SELECT MAX(ID) FROM (SELECT MAX(id) AS ID FROM PUBLICCOMMENTS  UNION SELECT MAX(id) FROM PERMISSIONCOMMENTS UNION SELECT MAX(id) FROM PRIVATECOMMENTS)";
						st = conn.prepareStatement(sql);
						ResultSet rs = st.executeQuery();
						// The aggregate yields exactly one row. A SQL NULL from three empty tables
						// reads as 0 through getLong.
						id = rs.getLong(1);
						rs.close();
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage());
					// Returning here skips setID, so the plugin's id is left as it was when the
					// query fails.
					return;
				}
				AlqCommentPlugin.setID(id);
			}
		});
	}

	/**
	 * Deletes from all three comment tables, so the caller need not know the comment's kind.
	 * Tables without that id are left unchanged.
	 */
	public static void removeComment(long i) {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						PreparedStatement st;
						String sql = "DELETE FROM PUBLICCOMMENTS WHERE ID='" + i + "';";
						st = conn.prepareStatement(sql);
						st.executeUpdate();
						
						sql = "DELETE FROM PERMISSIONCOMMENTS WHERE ID='" + i + "';";
						st = conn.prepareStatement(sql);
						st.executeUpdate();
						
						sql = "DELETE FROM PRIVATECOMMENTS WHERE ID='" + i + "';";
						st = conn.prepareStatement(sql);
						st.executeUpdate();
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * The insert runs asynchronously; the in-memory ignoringNotifications set is not touched here.
	 */
	public static void addIgnoringPlayer(UUID uuid) {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						PreparedStatement st;
						String sql = "INSERT INTO IGNORINGPLAYERS (UUID) values (?)";
						st = conn.prepareStatement(sql);
						st.setString(1, uuid.toString());
						st.executeUpdate();
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Deletes by the UUID's string form, matching what addIgnoringPlayer stores; a UUID that is
	 * absent affects no rows.
	 */
	public static void removeIgnoringPlayer(UUID uuid) {
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			@Override
			public void run() {
				try (Connection conn = DriverManager.getConnection(url)) {
					if (conn != null) {
						PreparedStatement st;
						String sql = "DELETE FROM IGNORINGPLAYERS WHERE UUID='" + uuid + "';";
						st = conn.prepareStatement(sql);
						st.executeUpdate();
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * where is the whole clause, WHERE keyword included, and is appended as given and run on the
	 * caller's thread. An empty string removes every private comment.
	 */
	public static void removeFilteredPrivateComments(String where) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "DELETE FROM PRIVATECOMMENTS " + where + ";";
				st = conn.prepareStatement(sql);
				st.executeUpdate();
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Same as removeFilteredPrivateComments for the public table; an empty where clears it.
	 */
	public static void removeFilteredPublicComments(String where) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "DELETE FROM PUBLICCOMMENTS " + where + ";";
				st = conn.prepareStatement(sql);
				st.executeUpdate();
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Same as removeFilteredPrivateComments for the permission table; an empty where clears it.
	 */
	public static void removeFilteredPermissionComments(String where) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st;
				String sql = "DELETE FROM PERMISSIONCOMMENTS " + where + ";";
				st = conn.prepareStatement(sql);
				st.executeUpdate();
			}
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
	}

}
