package com.galrovik.bdeyes.model;

/**
 * A user bound at a permission level (one row of listpower); the server sends the same user row as for Users.
 */
public class PermissionUser extends Users {
}
