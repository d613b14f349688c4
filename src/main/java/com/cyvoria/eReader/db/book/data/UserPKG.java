package com.cyvoria.eReader.db.book.data;

/**
 * A package (subscription plan) a user holds.
 */
public class UserPKG {
    private String userId;
    private String packageId;
    public boolean available;
    public String type;

    public UserPKG(String userId, String packageId) {
        this.userId = userId;
        this.packageId = packageId;
    }
}
