/*
 * Holds a parent's name, uuid and email, filled either from the current row of a database cursor
 * or from a JSON object. It offers two ways to assign the uuid.
 */
package com.evtetec.istorytime.database.model;

import android.database.Cursor;

import com.evtetec.istorytime.utils.SHA1;

import org.json.JSONObject;

public class Parent {
    private static final String NAME="name";
    private static final String UUID="uuid";
    private static final String EMAIL="email";
    private String name;
    private String uuid;
    private String email;

    public Parent(){};

    /**
     * Reads the row the cursor is on, so the caller must first move it onto a row.
     */
    public Parent(Cursor c) {
        this.name = c.getString(c.getColumnIndex(NAME));
        this.uuid = c.getString(c.getColumnIndex(UUID));
        this.email = c.getString(c.getColumnIndex(EMAIL));
    }

    /**
     * A null object leaves all three fields null. A missing key becomes an empty string.
     */
    public  Parent(JSONObject jsonObject) {
        if(jsonObject!=null) {
            this.name = jsonObject.optString("name", "");
            this.email = jsonObject.optString("email", "");
            this.uuid = jsonObject.optString("uuid", "");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void generateUuid() {
        // The fixed text "new" is assigned instead of a generated value.
        uuid = "new";
    }

    public void generateUuidNew() {
        String s = "";
        if (email != null)
            s = email;
        // Hashes the email, or "" when it is null, joined to the current time in hex. For example,
        // email "a@b" at 255 ms hashes "a@bff".
        this.uuid = SHA1.hashToUUid(s + Long.toHexString(System.currentTimeMillis()));
    }

}
