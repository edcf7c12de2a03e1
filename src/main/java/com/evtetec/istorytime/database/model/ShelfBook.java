package com.evtetec.istorytime.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.service.BookFileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Specifies attributes of a book on a users bookshelf.
 */
public class ShelfBook {
    public static final String TAG = "EvtetecShelfBook";
    private static final String SHELF_TABLE = "MyShelf";

    /**
     * These names must match the MyShelf columns created in ZKDatabaseHelper.
     */
    private static final String ID = "_id";
    private static final String STATUS = "status";
    private static final String IS_INCLUDED = "is_included";
    private static final String IS_PREVIEW = "is_preview";
    private static final String IS_FREE = "is_free";
    private static final String IS_INSTALLED = "is_installed";
    private static final String FROM_SUBSCRIPTION = "from_subscription";
    private static final String READ_COUNT = "read_count";
    private static final String ORDER_INDEX = "order_index";
    private static final String TITLE = "title";
    private static final String IDENTIFIER = "identifier";
    private static final String ASSET_FILE_PATH = "assetFilePath";
    private static final String BOOK_VERSION = "book_version";
    private static final String IOS_VERSION = "ios_version";
    private static final String LIBRARY_VERSION = "library_version";
    private static final String PREVIEW_URL = "preview_url";

    /**
     * Row key from _id; it stays 0 for a book built from a Product, and insertBookInDb does not
     * write it back, so update and delete need a book read from the database.
     */
    int id;
    /** Current downloading status */
    int status;
    /** True if this book is added to bookshelf */
    boolean isIncluded;
    /** True if this book is preview book */
    boolean isPreview;
    /** True if this book is free */
    boolean isFree;
    /** True if this book is installed on disk */
    boolean isInstalled;
    /** True if this book is added from subscription */
    boolean fromSubscription;
    /** Reading count */
    int readCount;
    /** Controls ordering in shelf SQL result set */
    int orderIndex;
    /** Title for this book */
    String title;
    /** Unique identifier for this book */
    String identifier;
    /** The root directory where the contents of this book are stored */
    String assetFilePath;
    /** Version of this book */
    double bookVersion;
    /** iOS version of this book */
    int iosVersion;
    /** Library version of this book */
    int libraryVersion;
    String previewUrl;

    /** Returns an instance of NullBook */
    public static ShelfBook getNullBook() {
        // A null identifier is what isNullBook tests for; all other fields keep their defaults.
        ShelfBook book = new ShelfBook();
        book.setIdentifier(null);
        return book;
    }

    /**
     *
     * Reads all books that are in the Shelf
     *
     * @param db database from which to read the data
     * @return book objects.
     */
    public static List<ShelfBook> readAllBooks(SQLiteDatabase db) {
        List<ShelfBook> books = new ArrayList<ShelfBook>();
        // Books built from a Product get order_index -1 and so come before the preset books (1 to
        // 4); equal indexes come back in no set order.
        String orderBy = ORDER_INDEX +" ASC";
        Cursor cursor = db.query(SHELF_TABLE, null, null, null, null, null, orderBy, null);
        while(cursor.moveToNext()){
            ShelfBook book = new ShelfBook(cursor);
            books.add(book);
        }
        cursor.close();
        return books;
    }

    public static List<ShelfBook> readBooksWithPreview(SQLiteDatabase db, boolean preview) {
        List<ShelfBook> books = new ArrayList<ShelfBook>();
        String selection = IS_PREVIEW+ " = ?";
        // Flags are stored as 1 or 0, and the NUMERIC column makes SQLite compare the string
        // argument as a number.
        String isPreview = preview ? "1" : "0";
        String[] selectionArgs = new String[] {isPreview};
        // Descending here, unlike readAllBooks, so a -1 order_index comes last.
        String orderBy = ORDER_INDEX +" DESC";
        Cursor cursor = db.query(SHELF_TABLE, null, selection, selectionArgs, null, null, orderBy, null);
        while(cursor.moveToNext()){
            ShelfBook book = new ShelfBook(cursor);
            books.add(book);
        }
        cursor.close();
        return books;
    }

    public static List<ShelfBook> getBooksFromSubscription(SQLiteDatabase db) {
        List<ShelfBook> books = new ArrayList<ShelfBook>();
        String selection = FROM_SUBSCRIPTION + " = 1";
        String orderBy = ORDER_INDEX +" DESC";
        Cursor cursor = db.query(SHELF_TABLE, null, selection, null, null, null, orderBy, null);
        while(cursor.moveToNext()){
            ShelfBook book = new ShelfBook(cursor);
            books.add(book);
        }
        cursor.close();
        return books;
    }

    /**
     * Return a previously loaded book, regardless of where in the ordered list it may lie.
     *
     * @param db database from which to read the data
     * @param identifier identifier of the book
     * @return book object, or null if no book found
     */
    public static ShelfBook findBook(SQLiteDatabase db, String identifier) {
        ShelfBook book = null;
        String selection = IDENTIFIER+ " = ?";
        String[] selectionArgs = new String[] {identifier};
        // If several rows share the identifier, the one with the lowest order_index is returned.
        String orderBy = ORDER_INDEX +" ASC";
        Cursor cursor = db.query(SHELF_TABLE, null, selection, selectionArgs, null, null, orderBy, null);
        if (cursor.moveToNext()) {
            book = new ShelfBook(cursor);
        }
        cursor.close();
        return book;
    }

    /**
     * _id is left out so SQLite assigns it; every boolean is stored as 1 or 0.
     */
    public void insertBookInDb(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(STATUS, this.status);
        values.put(IS_INCLUDED, this.isIncluded ? 1 : 0);
        values.put(IS_PREVIEW, this.isPreview ? 1 : 0);
        values.put(IS_FREE, this.isFree ? 1 : 0);
        values.put(IS_INSTALLED, this.isInstalled ? 1 : 0);
        values.put(FROM_SUBSCRIPTION, this.fromSubscription? 1 : 0);
        values.put(READ_COUNT, this.readCount);
        values.put(ORDER_INDEX, this.orderIndex);
        values.put(TITLE, this.title);
        values.put(IDENTIFIER, this.identifier);
        values.put(ASSET_FILE_PATH, this.assetFilePath);
        values.put(BOOK_VERSION, this.bookVersion);
        values.put(IOS_VERSION, this.iosVersion);
        values.put(LIBRARY_VERSION, this.libraryVersion);
        values.put(PREVIEW_URL, this.previewUrl);
        db.insert(SHELF_TABLE, null, values);
    }

    public void updateBookInDb(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(ID, this.id);
        values.put(STATUS, this.status);
        values.put(IS_INCLUDED, this.isIncluded ? 1 : 0);
        values.put(IS_PREVIEW, this.isPreview ? 1 : 0);
        values.put(IS_FREE, this.isFree ? 1 : 0);
        values.put(IS_INSTALLED, this.isInstalled ? 1 : 0);
        values.put(FROM_SUBSCRIPTION, this.fromSubscription? 1 : 0);
        values.put(READ_COUNT, this.readCount);
        values.put(ORDER_INDEX, this.orderIndex);
        values.put(TITLE, this.title);
        values.put(IDENTIFIER, this.identifier);
        values.put(ASSET_FILE_PATH, this.assetFilePath);
        values.put(BOOK_VERSION, this.bookVersion);
        values.put(IOS_VERSION, this.iosVersion);
        values.put(LIBRARY_VERSION, this.libraryVersion);
        values.put(PREVIEW_URL, this.previewUrl);
        values.put(ID, this.id);
        // Rows are matched by id only, so a book whose id is still 0 updates no row.
        db.update(SHELF_TABLE, values, "_id="+this.id, null);
    }

    public void deleteBookInDb(SQLiteDatabase db) {
        // Same id rule as updateBookInDb: an id of 0 deletes nothing.
        String where = "_id="+this.getId();
        db.delete(SHELF_TABLE, where, null);
    }

    private ShelfBook() {
    }

    public boolean isNullBook() {
        return identifier == null;
    }

    /**
     * Reads this book from the given content provider cursor.
     *
     * @param cursor to read from
     */
    private ShelfBook(Cursor cursor) {
        // The queries above pass a null projection, so every column is present for these lookups.
        this.id = cursor.getInt(cursor.getColumnIndex(ID));
        this.status = cursor.getInt(cursor.getColumnIndex(STATUS));
        // Any positive stored value reads as true, so flags written as 2 still count as set.
        this.isIncluded = cursor.getInt(cursor.getColumnIndex(IS_INCLUDED)) > 0 ? true : false;
        this.isPreview = cursor.getInt(cursor.getColumnIndex(IS_PREVIEW)) > 0 ? true : false;
        this.isFree = cursor.getInt(cursor.getColumnIndex(IS_FREE)) > 0 ? true : false;
        this.isInstalled = cursor.getInt(cursor.getColumnIndex(IS_INSTALLED)) > 0 ? true : false;
        this.fromSubscription = cursor.getInt(cursor.getColumnIndex(FROM_SUBSCRIPTION)) > 0 ? true : false;
        this.readCount = cursor.getInt(cursor.getColumnIndex(READ_COUNT));
        this.orderIndex = cursor.getInt(cursor.getColumnIndex(ORDER_INDEX));
        this.title = cursor.getString(cursor.getColumnIndex(TITLE));
        this.identifier = cursor.getString(cursor.getColumnIndex(IDENTIFIER));
        this.assetFilePath = cursor.getString(cursor.getColumnIndex(ASSET_FILE_PATH));
        // Read as double so fractional versions such as 1.5 survive.
        this.bookVersion = cursor.getDouble(cursor.getColumnIndex(BOOK_VERSION));
        this.iosVersion = cursor.getInt(cursor.getColumnIndex(IOS_VERSION));
        this.libraryVersion = cursor.getInt(cursor.getColumnIndex(LIBRARY_VERSION));
        this.previewUrl = cursor.getString(cursor.getColumnIndex(PREVIEW_URL));

    }

    /**
     * Creates a new book from the given product
     *
     * @param product the product that specifies important attributes
     */
    public ShelfBook(Product product, boolean isPreview) {
        // status is not set here and stays 0 until setStatus is called.
        this.isIncluded = false;
        this.isPreview = isPreview;
        this.isFree = product.isFree();
        this.isInstalled = false;
        this.fromSubscription = false;
        this.readCount = 0;
        // -1 places a new book before every preset book in ascending order.
        this.orderIndex = -1;
        this.title = product.getTitle();
        this.identifier = product.getId();
        // Version text must parse as a number, e.g. "2.1" gives 2.1; otherwise parseDouble throws
        // and no book is built.
        this.bookVersion = Double.parseDouble(product.getVersion());
        this.assetFilePath = null;
        this.iosVersion = 0;
        this.libraryVersion = 0;
        this.previewUrl = null;
    }

    /** See {@link #id}. */
    public int getId() {
        return id;
    }

    /** See {@link #status}. */
    public int getStatus() {
        return status;
    }

    /** See {@link #status}. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** See {@link #isIncluded}. */
    public boolean isIncluded() {
        return isIncluded;
    }

    /** See {@link #isIncluded}. */
    public void setIncluded(boolean included) {
        isIncluded = included;
    }

    /** See {@link #isPreview}. */
    public boolean isPreview() {
        return isPreview;
    }

    /** See {@link #isPreview}. */
    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    /** See {@link #isFree}. */
    public boolean isFree() {
        return isFree;
    }

    /** See {@link #isFree}. */
    public void setFree(boolean free) {
        isFree = free;
    }

    /** See {@link #fromSubscription}. */
    public boolean isFromSubscription() {
        return fromSubscription;
    }

    /** See {@link #fromSubscription}. */
    public void setFromSubscription(boolean fromSubscription) {
        this.fromSubscription = fromSubscription;
    }

    /** See {@link #readCount}. */
    public int getReadCount() {
        return readCount;
    }

    /** See {@link #readCount}. */
    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    /** See {@link #orderIndex}. */
    public int getOrderIndex() {
        return orderIndex;
    }

    /** See {@link #orderIndex}. */
    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /** See {@link #title}. */
    public String getTitle() {
        return title;
    }

    /** See {@link #title}. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** See {@link #identifier}. */
    public String getIdentifier() {
        return identifier;
    }

    /** See {@link #identifier}. */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** See {@link #bookVersion}. */
    public double getBookVersion() {
        return bookVersion;
    }

    /** See {@link #bookVersion}. */
    public void setBookVersion(double bookVersion) {
        this.bookVersion = bookVersion;
    }

    /** See {@link #iosVersion}. */
    public int getIosVersion() {
        return iosVersion;
    }

    /** See {@link #iosVersion}. */
    public void setIosVersion(int iosVersion) {
        this.iosVersion = iosVersion;
    }

    /** See {@link #libraryVersion}. */
    public int getLibraryVersion() {
        return libraryVersion;
    }

    /** See {@link #libraryVersion}. */
    public void setLibraryVersion(int libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    /** See {@link #previewUrl}. */
    public String getPreviewUrl() {
        return previewUrl;
    }

    /** See {@link #previewUrl}. */
    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /** See {@link #isInstalled}. */
    public boolean isInstalled() {
        return isInstalled;
    }

    /** See {@link #isInstalled}. */
    public void setInstalled(boolean installed) {
        isInstalled = installed;
        // The caches are cleared on every call, even when the flag does not change.
        getFiles().clearBitmapCaches();
    }

    public BookFileManager getFiles() {
        // The manager is looked up by identifier, so a null book passes null.
        return BookFileManager.getManager(getIdentifier());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(256);
        // A null book prints only a fixed label, since its other fields are unset.
        if (isNullBook()) {
            s.append("Null book");
        } else {
            s.append("ID=");
            s.append(getIdentifier());
            s.append(",TITLE=");
            s.append(getTitle());
            s.append(",IS_PREVIEW=");
            s.append(isPreview());
            s.append(",IS_INSTALLED=");
            s.append(isInstalled());
            s.append(",IS_FREE=");
            s.append(isFree());
            s.append(",IS_INCLUDED=");
            s.append(isIncluded());
        }
        return s.toString();
    }

}
