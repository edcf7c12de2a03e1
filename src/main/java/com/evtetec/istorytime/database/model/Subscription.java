/*
 * Maps a subscription purchase to rows of the SubscriptionItem table. Two constructors build one
 * from purchase data, with the purchase time given in milliseconds and stored in seconds, and a
 * third reads a cursor row. Instance methods insert the record or delete it by transaction id.
 * loadSubscription returns the first stored row and closes the database it is given.
 */
package com.evtetec.istorytime.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetec.istorytime.api.model.SubscriptionItem;

import java.util.Date;

public class Subscription {
    private static final String SUB_TABLE = "SubscriptionItem";
    private static final String TRANSACTION_ID = "transaction_id";
    private static final String SUBSCRIPTION_ID = "subscription_identifier";
    private static final String DURATION_TEXT = "duration_text";
    private static final String EXPIRATION_DATE = "expiration_date";
    private static final String PURCHASE_DATE = "purchase_date";
    private static final String DURATION = "duration";
    private static final String RECEIPT = "receipt";

    String transactionId;
    String identifier;
    String durationText;
    long expirationDate;
    long purchaseDate;
    long duration;
    String receipt;

    /**
     * The purchase time arrives in milliseconds and the expiration is computed from the seconds
     * value. For example, 5,000 ms becomes 5, and an item duration of 30 gives expirationDate 35.
     */
    public Subscription(SubscriptionItem item, String transactionId, long purchaseDate, String receipt){
        // Reassigning the parameter means every later line, including the stored purchaseDate,
        // sees seconds.
        purchaseDate = purchaseDate / 1000;
        this.identifier = item.getIdentifier();
        this.durationText = item.getDurationText();
        this.expirationDate = purchaseDate + item.getDuration();
        this.purchaseDate = purchaseDate;
        this.duration = item.getDuration();
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    public Subscription(String identifier, Date expirationDate, String transactionId, long purchaseDate, String receipt){
        // The seconds copy is kept separate because the duration below still uses the millisecond
        // purchaseDate.
        long purchaseDateSec = purchaseDate / 1000;
        this.identifier = identifier;
        if (expirationDate != null) {
            this.durationText = "Subscription ending " + expirationDate.toString();
            // Here expirationDate is Date.getTime(), which is in milliseconds.
            this.expirationDate = expirationDate.getTime();
        }
        else {
            this.durationText = "Subscription ending in future;";
            // With no date given, the expiration is now plus 604,800,000 ms (seven days). That
            // product fits in an int before it is added to the long.
            this.expirationDate = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7;
        }
        this.purchaseDate = purchaseDateSec;
        // The duration is the millisecond expiration minus the millisecond purchase time. For
        // example, 10,000 minus 4,000 gives 6,000.
        this.duration = this.expirationDate - purchaseDate;
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    /**
     * Reads the row the cursor is on, so the caller must have positioned it first.
     */
    public Subscription(Cursor cursor) {
        this.transactionId = cursor.getString(cursor.getColumnIndex(TRANSACTION_ID));
        this.identifier = cursor.getString(cursor.getColumnIndex(SUBSCRIPTION_ID));
        this.durationText = cursor.getString(cursor.getColumnIndex(DURATION_TEXT));
        this.expirationDate = cursor.getLong(cursor.getColumnIndex(EXPIRATION_DATE));
        this.purchaseDate = cursor.getLong(cursor.getColumnIndex(PURCHASE_DATE));
        this.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
        this.receipt = cursor.getString(cursor.getColumnIndex(RECEIPT));
    }


    /**
     * Reads the whole table unsorted and builds a Subscription from the first row only. It returns
     * null when the table is empty.
     */
    public static Subscription loadSubscription(SQLiteDatabase db) {
        Cursor c = db.query(SUB_TABLE, null, null, null, null, null, null, null);
        Subscription subscription = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            subscription = new Subscription(c);
        }
        c.close();
        // The passed database is closed here, so the caller cannot keep using that handle after
        // this returns.
        db.close();
        return subscription;
    }

    public void insertSubscriptionInDb(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(TRANSACTION_ID, this.transactionId);
        values.put(SUBSCRIPTION_ID, this.identifier);
        values.put(DURATION_TEXT, this.durationText);
        values.put(EXPIRATION_DATE, this.expirationDate);
        values.put(PURCHASE_DATE, this.purchaseDate);
        values.put(DURATION, this.duration);
        values.put(RECEIPT, this.receipt);

        // The table declares no key on transaction_id, so inserting the same record twice stores
        // two rows.
        db.insert(SUB_TABLE, null, values);
    }

    public void deleteSubscriptionInDb(SQLiteDatabase db) {
        String id = this.getTransactionId();
        // a null id matches no row
        if (id == null) {
            return;
        }
        // The id is passed as a bound argument, and every row with it is removed, including
        // duplicates.
        db.delete(SUB_TABLE, TRANSACTION_ID + " = ?", new String[] {id});
    }

    public static void deleteAllSubscriptionsInDb(SQLiteDatabase db) {
        // A null where clause makes delete remove every row in the table.
        db.delete(SUB_TABLE, null, null);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    @Override
    public String toString() {
        // The result includes the full receipt text.
        return "Subscription{" +
                "transactionId='" + transactionId + '\'' +
                ", identifier='" + identifier + '\'' +
                ", durationText='" + durationText + '\'' +
                ", expirationDate=" + expirationDate +
                ", purchaseDate=" + purchaseDate +
                ", duration=" + duration +
                ", receipt='" + receipt + '\'' +
                '}';
    }
}
