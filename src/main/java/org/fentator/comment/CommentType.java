/*
 * Kinds a comment reports through getType; ERR comes from the base class.
 */
package org.fentator.comment;

public enum CommentType {
    PUBLIC, PERMISSION, PRIVATE, ERR
}
