/*
 * Maps each user role to a fixed integer code and back.
 */
package com.mirafen.entities;

public enum UserRole {
	Normal(0), 
    Admin(1),
    S2CAdmin(100);

    private final int code;

    private UserRole(int code) {
        this.code = code;
    }

    public int toInt() { 
        return code;
    }

    /**
     * Searches the values in order; an unknown code such as 2 returns null.
     */
    public static UserRole get(int code) {
        for (UserRole p : values()) {
            if (p.toInt() == code) {
                return p;
            }
        }

        return null;
    }	
}
