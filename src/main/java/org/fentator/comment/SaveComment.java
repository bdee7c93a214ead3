/*
 * Writes one comment as a row in a SQLite database file named comments.db in the plugin's data
 * folder. The constructor does all the work: it hands a task to the Bukkit scheduler to run off
 * the main server thread. That task picks an insert method by the comment's type and then calls
 * AlqCommentPlugin.updateID. Each insert method opens its own connection, binds the shared
 * position and text columns plus any type-specific column, and runs a single INSERT.
 */
package org.fentator.comment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.bukkit.Bukkit;

public class SaveComment {
	/**
	 * Set when the object is constructed, on the caller's thread, so the path is fixed before the
	 * async task reads it.
	 */
	File dbFile = new File(AlqCommentPlugin.instance.getDataFolder(), "comments.db");
	String url = "jdbc:sqlite:" + dbFile;

	public SaveComment(Comment c) {
		// The task runs after the constructor returns, so the caller cannot tell when or whether
		// the row was written.
		Bukkit.getScheduler().runTaskAsynchronously(AlqCommentPlugin.instance, new Runnable() {
			public void run() {
				// Any type other than these three writes nothing and skips updateID.
				switch (c.getType()) {
					case PUBLIC: {
						SavePublicComment((PublicComment) c);
						// updateID runs even if the insert hit an SQLException, because each
						// insert method catches it.
						AlqCommentPlugin.updateID();
						break;
					}
					case PERMISSION: {
						SavePermissionComment((PermissionComment) c);
						AlqCommentPlugin.updateID();
						break;
					}
					case PRIVATE: {
						SavePrivateComment((PrivateComment) c);
						AlqCommentPlugin.updateID();
						break;
					}
				}
			}
		});
	}

	private void SavePermissionComment(PermissionComment c) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {

				PreparedStatement st = conn.prepareStatement(
						"INSERT INTO PERMISSIONCOMMENTS (id,sender,time,worldname,x,y,z,yaw,pitch,comment,perm,pinned) values (?,?,?,?,?,?,?,?,?,?,?,?)");
				st.setLong(1, c.getID());
				st.setString(2, c.getUUID().toString());
				// Timestamp takes milliseconds since the epoch, so getTime is bound as that unit.
				st.setTimestamp(3, new Timestamp(c.getTime()));
				st.setString(4, c.getWorldname());
				st.setDouble(5, c.getX());
				st.setDouble(6, c.getY());
				st.setDouble(7, c.getZ());
				st.setFloat(8, c.getYaw());
				st.setFloat(9, c.getPitch());
				st.setString(10, c.getComment());
				st.setString(11, c.getPermissionNode());
				st.setBoolean(12, c.isPinned());
				st.executeUpdate();
			}
		} catch (

		SQLException e) {
			// Errors are only printed to standard output and not rethrown, so the caller never
			// learns the save failed.
			System.out.println(e.getMessage());
		}
	}

	private void SavePrivateComment(PrivateComment c) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {

				PreparedStatement st = conn.prepareStatement(
						"INSERT INTO PRIVATECOMMENTS (id,sender,time,worldname,x,y,z,yaw,pitch,comment,receivers,pinned) values (?,?,?,?,?,?,?,?,?,?,?,?)");
				st.setLong(1, c.getID());
				st.setString(2, c.getUUID().toString());
				st.setTimestamp(3, new Timestamp(c.getTime()));
				st.setString(4, c.getWorldname());
				st.setDouble(5, c.getX());
				st.setDouble(6, c.getY());
				st.setDouble(7, c.getZ());
				st.setFloat(8, c.getYaw());
				st.setFloat(9, c.getPitch());
				st.setString(10, c.getComment());
				// The receivers are stored as the single string that getSPlayerList returns.
				st.setString(11, c.getSPlayerList());
				st.setBoolean(12, c.isPinned());
				st.executeUpdate();
			}
		} catch (

		SQLException e) {
			System.out.println(e.getMessage());
		}
	}

	private void SavePublicComment(PublicComment c) {
		try (Connection conn = DriverManager.getConnection(url)) {
			if (conn != null) {
				PreparedStatement st = conn.prepareStatement(
						"INSERT INTO PUBLICCOMMENTS (id,sender,time,worldname,x,y,z,yaw,pitch,comment,pinned) values (?,?,?,?,?,?,?,?,?,?,?)");
				st.setLong(1, c.getID());
				st.setString(2, c.getUUID().toString());
				st.setTimestamp(3, new Timestamp(c.getTime()));
				st.setString(4, c.getWorldname());
				st.setDouble(5, c.getX());
				st.setDouble(6, c.getY());
				st.setDouble(7, c.getZ());
				st.setFloat(8, c.getYaw());
				st.setFloat(9, c.getPitch());
				st.setString(10, c.getComment());
				// Public rows have no extra type-specific column, so pinned is bound at index 11
				// instead of 12.
				st.setBoolean(11, c.isPinned());
				st.executeUpdate();
			}
		} catch (

		SQLException e) {
			System.out.println(e.getMessage());
		}

	}
}
