/*
 * Keeps the app's book catalogue and its shelf in one shared instance. Store products and the
 * subscription page are held in memory, saved as JSON in shared preferences, and fetched again
 * from the server once the saved copy is older than a configurable expiry. A refresh is a chain of
 * async steps: all products, then the subscription page, then store prices from the purchasing
 * manager. Every caller waiting on the refresh sits in one tag-keyed listener map that is passed
 * down the chain and notified at its end or at the first failure. Shelf methods wrap SQLite reads
 * and writes and drop the memoized owned-book list after every write.
 */
package com.evtetec.istorytime.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.AllProductsRequest;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.RecordSubscriptionTransactionRequest;
import com.evtetec.istorytime.api.SubscriptionsPageRequest;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.api.model.SubscriptionItem;
import com.evtetec.istorytime.api.model.SubscriptionPage;
import com.evtetec.istorytime.api.response.AllProductsResponse;
import com.evtetec.istorytime.api.response.ChangedProductsResponse;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.api.response.SubscriptionPageResponse;
import com.evtetec.istorytime.database.model.ShelfBook;
import com.evtetec.istorytime.database.model.Subscription;
import com.evtetec.istorytime.service.BookDownloadManager;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.service.EvtetecPurchasingManager;
import com.evtetec.istorytime.utils.Settings;
import com.evtetec.istorytime.utils.iab.IabResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it once with initLibrarian and fetch it with getLibrarian. Most public methods are
 * synchronized on the instance, so cache rebuilds and database calls made through them run one at
 * a time.
 */
public class Librarian {

    private final static String TAG = "EvtetecLibrarian";
    /**
     * Stays null until initLibrarian runs, so getLibrarian returns null before that.
     */
    private static Librarian _theLibrarian = null;
    private Context ctx;
    private ZKDatabaseHelper dbHelper;
    /**
     * Null until the store is loaded from cache or server. checkStoreLoaded and the failure
     * handlers read null as meaning no store is available yet.
     */
    private List<Product> storeProducts;
    private SubscriptionPage subscriptionPage;
    private List<Product> featuredProducts;
    /**
     * Memoized result of getOwnedBooksOnShelf. Each shelf write sets it back to null so the next
     * read goes to the database again.
     */
    private List<ShelfBook> ownedBooks;
    /**
     * Listener of the product request now running. While isDownloadingProducts is true, new
     * callers attach to it instead of starting another request.
     */
    private AllProductsRequestListener productsListener;

    /**
     * Set when the product request starts. It is cleared by any failure in the chain, when the
     * subscription page arrives, or when prices load.
     */
    private boolean isDownloadingProducts = false;
    /**
     * Index from product id to product, rebuilt from the full list on each setBooksInStore.
     */
    private Map<String,Product> productMap = new HashMap<String, Product>();

    /**
     * Only the first call creates the instance and keeps its context; later calls do nothing.
     */
    public static synchronized void initLibrarian(Context ctx) {
        if (_theLibrarian == null) {
            _theLibrarian = new Librarian(ctx);
        }
    }

    public static synchronized Librarian getLibrarian() {
        return _theLibrarian;
    }

    /**
     * Fills the two empty lists from the server or cache list. Each product passes through
     * addProduct, and featured ones are added a second time into the featured list. The version
     * maps are local to this call, so duplicates are checked only against products from this same
     * input, not against anything already in the lists.
     */
    private static void loadProductMaps(List<Product> products, List<Product> featured, List<Product> products_from_server){
        Map<String, Integer> productVersions = new HashMap<String, Integer>();
        Map<String, Integer> featuredVersions = new HashMap<String, Integer>();
        for (Product p : products_from_server) {
            Log.d("EvtetecLibrarian",p.getTitle()+" "+p.getId()+" "+p.getSortOrder());
            addProduct(p, products, productVersions);
            if (p.isFeatured()) {
                addProduct(p, featured, featuredVersions);
            }
        }
        // Ascending by sort order. Collections.sort is stable, so products with equal order keep
        // the order they arrived in.
        Collections.sort(products, new Comparator<Product>(){
            public int compare(Product p1, Product p2) {
                return p1.getSortOrder() - p2.getSortOrder();
            }
        });
        Collections.sort(featured, new Comparator<Product>(){
            public int compare(Product p1, Product p2) {
                return p1.getFeaturedSortOrder() - p2.getFeaturedSortOrder();
            }
        });

    }

    /**
     * Adds p to pList unless an entry with the same id and an equal or higher version was already
     * added in this pass. The versions map records the version last accepted for each id.
     */
    private static void addProduct(Product p, List<Product> pList, Map<String, Integer> versions) {

        Log.v("EvtetecLibrarian","Adding product: " + p.getId());
        // A product missing any of the three URLs is skipped completely and never reaches the
        // store or the featured list.
        if (p.getStoreThumbnailUrl() != null && p.getAssetUrl() != null && p.getPlistUrl() != null) {
            Log.v("EvtetecLibrarian","Adding product passed: "+p.getId()+ " 1) "+p.getStoreThumbnailUrl()+ " 2) "+ p.getAssetUrl()+" 3) "+ p.getPlistUrl());
            Integer existingVersion = versions.get(p.getId());
            int version = 0;

            // A version that is not a whole number counts as 0. For example, "abc" loses to any
            // later copy whose version is at least 1.
            try {
                version = Integer.parseInt(p.getVersion());
            } catch (NumberFormatException e) {
            }

            // Example: id "a" with version "2", then "a" with version "3". The second one calls
            // remove(p) and is then added, and the map records 3. A later "a" with version "3"
            // returns early, so on a tie the first copy wins.
            if (existingVersion != null) {
                if (existingVersion >= version){
                    return;
                }
                pList.remove(p);
            }
            pList.add(p);
            versions.put(p.getId(), version);
        }
    }

    private Librarian(Context ctx) {
        this.ctx = ctx;
        dbHelper = new ZKDatabaseHelper(ctx);
    }

    public synchronized List<Product> getBooksInStore() {
         return storeProducts;
    }

    /**
     * Looks up the index filled by setBooksInStore; returns null for an id that was not loaded.
     */
    public synchronized Product findStoreProduct(String identifier) {
        return productMap != null ? productMap.get(identifier) : null;
    }

    /**
     * Returns null when no subscription page has been loaded or saved yet.
     */
    public SubscriptionItem findSubscriptionItem(String sku) {
        return subscriptionPage != null ? subscriptionPage.getSubscription(sku) : null;
    }

    /**
     * Returns true only when the listener was already told of success synchronously. A false
     * result means the listener will be called later by the request chain. Before deciding, it
     * loads both caches from preferences if they are not in memory yet. This method is not
     * synchronized, though the loaders it calls are.
     */
    public boolean checkStoreLoaded(String tag, ApiListener listener) {
        boolean result = false;

        if (storeProducts == null) {
            loadBooksFromCache();
        }

        if (subscriptionPage == null) {
            loadCachedSubscriptionPage();
        }

        long lastDownloadTime = Settings.get().getPrefs().getLong("lastStoreDownloadTimeMs", 0);
        // The default expiry is 86400000 ms, one day. A last-download time of 0 means no refresh
        // has been recorded.
        long downloadRefreshTime = Settings.get().getPrefs().getLong("storeCacheExpiration", 86400000L);

        Log.v(TAG,"Last download "+(System.currentTimeMillis() - lastDownloadTime) + "ms ago; cache Expiration set to: "+downloadRefreshTime);

        // Example: timestamp stored at T-60000 with the default expiry, now T+3600000. The elapsed
        // time is 3660000, which is within the expiry, so the call succeeds at once. With no store
        // in memory, a fresh timestamp still leads to a download.
        if (storeProducts != null && System.currentTimeMillis() - lastDownloadTime <= downloadRefreshTime) {
            listener.onSuccess(ServerResponse.successResponse);
            result = true;
        } else {
            // Joins the running refresh. A tag that is already registered keeps its first
            // listener, and the new one is dropped.
            if(isDownloadingProducts) {
                productsListener.setOtherListener(tag, listener);
            } else {
                Log.v(TAG, "Getting store items");
                // Each new refresh gets a new listener whose map starts with just this caller.
                AllProductsRequest request = new AllProductsRequest(ctx, null);
                productsListener = new AllProductsRequestListener(tag, listener);
                isDownloadingProducts = true;
                request.executeAsync(productsListener);
            }
        }

        return result;
    }

    public synchronized List<Product> getFeaturedBooksInStore() {
        return featuredProducts;
    }

    /**
     * Rebuilds the store from the "store-cache" JSON using the same dedupe and sort as a server
     * load. If nothing is cached, or the JSON fails to parse, the in-memory store is left as it
     * was.
     */
    public synchronized void loadBooksFromCache() {
        Log.v(TAG,"Checking for store cache");
        String storeJson = Settings.get().getPrefs().getString("store-cache", null);
        if (storeJson != null) {
            try {
                Log.v(TAG,"Store Cache Found");
                JSONObject storeObj = new JSONObject(storeJson);
                JSONArray books = storeObj.getJSONArray("books");
                List<Product> products_from_cache = new ArrayList<Product>();

                for (int i=0;i < books.length();i++) {
                    JSONObject book = books.getJSONObject(i);
                    Product p = new Product(book);
                    products_from_cache.add(p);
                }

                List<Product> featured = new ArrayList<Product>();
                List<Product> products = new ArrayList<Product>();
                loadProductMaps(products, featured, products_from_cache);

                Log.v(TAG,"Store Cache Loaded "+ products.size()+ " books found");
                // isCached is true, so loading from the cache neither rewrites it nor moves the
                // download timestamp.
                setBooksInStore(products, featured, true);
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Expects storeProducts to be set; setBooksInStore calls it right after assigning the list. It
     * writes the products and the timestamp in one synchronous commit.
     */
    public synchronized void updateStoreCache() {
        Log.v(TAG, "Setting store cache");
        SharedPreferences prefs = Settings.get().getPrefs();
        final SharedPreferences.Editor edit = prefs.edit();
        try {
            JSONArray bookJson = new JSONArray();
            for (Product p : storeProducts) {
                bookJson.put(p.getJsonObject());
            }
            JSONObject cache = new JSONObject();
            cache.put("books", bookJson);
            // The timestamp is set one minute in the past, so a cache written at time T counts as
            // expired from T plus the expiry minus 60000 ms.
            edit.putLong("lastStoreDownloadTimeMs", System.currentTimeMillis() -60*1000);
            edit.putString("store-cache", cache.toString());
            edit.commit();
        } catch (JSONException ex) {
            Log.v(TAG, "Error creating JSON for store cache: " + ex);
        }
    }

    /**
     * Returns an empty list instead of null when no page is loaded.
     */
    public List<SubscriptionItem> getAvailableSubscriptions() {
        return subscriptionPage != null ? subscriptionPage.getSubscriptions() : new ArrayList<SubscriptionItem>();
    }

    public SubscriptionPage getSubscriptionPage() {
        return subscriptionPage;
    }

    /**
     * Updates the in-memory page and writes it to "subscription-cache" with a synchronous commit.
     */
    public synchronized void saveSubscriptionPage(SubscriptionPage page) {
        this.subscriptionPage = page;
        Log.v(TAG, "Setting subscription page cache");
        SharedPreferences prefs = Settings.get().getPrefs();
        final SharedPreferences.Editor edit = prefs.edit();
        String pageJson = page.toJSONString();
        edit.putString("subscription-cache", pageJson);
        edit.commit();
    }

    /**
     * A missing or unreadable cache leaves subscriptionPage unchanged.
     */
    public synchronized void loadCachedSubscriptionPage() {
        Log.v(TAG,"Checking for subscription cache");
        String subPage = Settings.get().getPrefs().getString("subscription-cache", null);
        if (subPage != null) {
            Log.v(TAG,"Subscription Cache Found");
            try {
                JSONObject subObj = new JSONObject(subPage);
                this.subscriptionPage = new SubscriptionPage(subObj);
            } catch (JSONException ex) {
                Log.v(TAG,"Error restoring subscription cache");
            }
        }
    }

    /**
     * Replaces the store lists and rebuilds the id index. A null books list leaves the index
     * empty. Only a non-cached source, meaning server data, is written back to preferences.
     */
    public synchronized void setBooksInStore(List<Product> books, List<Product> featured, boolean isCached) {
        this.storeProducts = books;
        productMap.clear();
        if(books != null) {
            for(Product book : books) {
                productMap.put(book.getId(), book);
            }
        }
        this.featuredProducts = featured;
        if (!isCached) {
            updateStoreCache();
        }
    }

    /**
     * Returns the memoized list if there is one. Otherwise it reads the non-preview books and
     * keeps them. If the read throws and nothing was memoized, the result is null.
     */
    public synchronized List<ShelfBook> getOwnedBooksOnShelf() {
        if (this.ownedBooks != null) {
            return this.ownedBooks;
        }

        List<ShelfBook> books = new ArrayList<ShelfBook>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            this.ownedBooks = ShelfBook.readBooksWithPreview(db, false);
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error creating db for getownedbooks: " + ex);
        } finally {
            dbHelper.close();
        }
        return this.ownedBooks;
    }

    /**
     * Not memoized. It reads preview books each call and returns an empty list if the read fails.
     */
    public synchronized List<ShelfBook> getPreviewBooksOnShelf() {
        List<ShelfBook> books = new ArrayList<ShelfBook>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            books = ShelfBook.readBooksWithPreview(db, true);
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error creating db for get preview books: " + ex);
        } finally {
            dbHelper.close();
        }
        return books;
    }

    /**
     * Reads every shelf row on each call; returns an empty list on error.
     */
    public synchronized List<ShelfBook> getAllBooksOnShelf() {
        List<ShelfBook> books = new ArrayList<ShelfBook>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            books = ShelfBook.readAllBooks(db);
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error creating db for get all books: " + ex);
        } finally {
            dbHelper.close();
        }
        return books;
    }

    /**
     * Returns null both when no book has the identifier and when the database call fails.
     */
    public synchronized ShelfBook findBookOnShelf(String identifier) {
        SQLiteDatabase db;
        ShelfBook book = null;
        try {
            db = dbHelper.getReadableDatabase();
            book = ShelfBook.findBook(db, identifier);
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error creating db for find book (" + identifier + "): " + ex);
        } finally {
            dbHelper.close();
        }
        return book;
    }

    /**
     * Clears the owned-book memo because the change may affect which books are owned or how they
     * appear.
     */
    public synchronized void updateBook(ShelfBook book) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            book.updateBookInDb(db);
            this.ownedBooks = null;
            db.close();
        } catch (Exception ex) {
            Log.v(TAG,"Error updating book in db: "+ex);
        } finally {
            dbHelper.close();
        }

    }

    /**
     * Removes the book's files before its database row and then clears the owned-book memo.
     */
    public synchronized void deleteBook(ShelfBook book) {
        book.getFiles().deleteAllBookFiles();

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            book.deleteBookInDb(db);
            this.ownedBooks = null;
            db.close();
        } catch (Exception ex) {
            Log.v(TAG,"Error updating book in db: "+ex);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Reads the subscription books first and closes the helper, then deletes each one through
     * deleteBook. Each deletion opens its own connection. The lock is reentrant, so the nested
     * synchronized calls do not block.
     */
    public synchronized void deleteSubscriptionBooks() {
        List<ShelfBook> subBooks = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            subBooks = ShelfBook.getBooksFromSubscription(db);
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error getting sub books: " + ex);
        } finally {
            dbHelper.close();
        }

        if (subBooks != null) {
            for (ShelfBook book : subBooks) {
                deleteBook(book);
            }
        }
    }

    /**
     * Saves a subscription purchase and reports it to the server. The transaction id of the
     * subscription already stored is read before the new one is inserted, so the server request
     * gets both the new and the original id.
     */
    public synchronized void completeSubscriptionPurchase(SubscriptionItem sub, String txId, long txTime, String receipt) {
        SQLiteDatabase db;
        String origTxId = null;
        Subscription dbSub;
        try {
            Log.v(TAG, "About to save to DB");
            db = dbHelper.getReadableDatabase();
            // origTxId stays null when no subscription was stored before.
            Subscription existing = Subscription.loadSubscription(db);
            if (existing != null) {
                origTxId = existing.getTransactionId();
            }
            Log.v(TAG, "About to save to DB");
            db = dbHelper.getWritableDatabase();
            dbSub = new Subscription(sub, txId, txTime, receipt);
            dbSub.insertSubscriptionInDb(db);
            db.close();

        } catch (Exception ex) {
            Log.v(TAG, "Error adding book to db: " + ex);
            // If the database step fails, the method returns early. The user is not marked
            // validated and nothing is sent to the server.
            return;
        } finally {
            dbHelper.close();
        }

        // Runs only after the insert succeeded and before the server call, so the validated state
        // does not wait on the network.
        UserManager.getUserManager().setSubscriptionValidated();

        Log.v(TAG, "calling api");
        // Runs in the background. A server failure is only logged and does not undo the local
        // record.
        RecordSubscriptionTransactionRequest recordSubscription = new RecordSubscriptionTransactionRequest(ctx, dbSub, origTxId);
        recordSubscription.executeAsync(new ApiListener() {
            @Override
            public void onSuccess(ServerResponse success) {
                Log.v(TAG,"Subscription recorded successfully");
            }

            @Override
            public void onFailure(ServerResponse failure) {
                Thread.dumpStack();
                Log.v(TAG,"Subscription failed to record with server"+failure.getMessage());
            }
        });
    }

    /**
     * Puts a purchased product on the shelf as an owned book and queues its download. A preview
     * becomes a full book that is marked not installed with its read count reset, and a
     * subscription book stops being flagged as one.
     */
    public synchronized void completeBookPurchase(Product p) {
        ShelfBook newBook = findBookOnShelf(p.getId());
        if (newBook == null) {
            newBook = new ShelfBook(p, false);
            addNewBook(newBook);
            // Reads the book back from the database after inserting it, so the download gets the
            // stored row rather than the object built in memory.
            newBook = findBookOnShelf(newBook.getIdentifier());
        } else {
            if (newBook.isPreview()) {
                newBook.setPreview(false);
                newBook.setInstalled(false);
                newBook.setReadCount(0);
                updateBook(newBook);
            }
            // This is checked separately from the preview case, so a book that is both gets
            // updated twice.
            if (newBook.isFromSubscription()) {
                newBook.setFromSubscription(false);
                updateBook(newBook);
            }
        }
        BookDownloadManager.requestDownload(newBook);
    }

    /**
     * Appends the book to the end of the owned order. For example, with 3 owned books it gets
     * orderIndex 4. The memo is then cleared so the next read includes it.
     */
    public synchronized void addNewBook(ShelfBook book) {
        SQLiteDatabase db;
        List<ShelfBook> books;
        try {
            books = getOwnedBooksOnShelf();
            db = dbHelper.getWritableDatabase();
            book.setOrderIndex(books.size()+1);
            book.insertBookInDb(db);
            this.ownedBooks = null;
            db.close();
        } catch (Exception ex) {
            Log.v(TAG, "Error adding book to db: " + ex);
            return;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Handles the all-products response. It builds the store, saves it, and then starts the
     * subscription-page step. The callers waiting on the refresh live in otherListeners, keyed by
     * tag.
     */
    private class AllProductsRequestListener implements ApiListener {

        List<Product> featured = new ArrayList<Product>();
        List<Product> products = new ArrayList<Product>();
        final List<String> skuList = new ArrayList<String>();

        Map<String, ApiListener> otherListeners = new HashMap<String, ApiListener>();

        public AllProductsRequestListener(String tag, ApiListener listener) {
            otherListeners.put(tag, listener);
        }


        /**
         * The first listener registered for a tag is kept; later ones with the same tag are
         * ignored.
         */
        public void setOtherListener(String tag, ApiListener listener) {
            if(!otherListeners.containsKey(tag)) {
                otherListeners.put(tag, listener);
            }
        }

        /**
         * Merges the server products into this listener's lists and gives each one a placeholder
         * price. Its id is collected as a SKU for the later price lookup.
         */
        @Override
        public void onSuccess(ServerResponse success) {
            Log.v(TAG, "Got products");
            final AllProductsResponse response = (AllProductsResponse)success;
            List<Product> products_from_server = response.getProducts();
            loadProductMaps(products, featured, products_from_server);
            for (Product p : products) {
                // This placeholder stays until the purchasing manager supplies real prices.
                p.setLocalizedPrice(ctx.getString(R.string.unavailable_price));
                skuList.add(p.getId());
            }
            // Because isCached is false, this writes the store cache and timestamp. Callers
            // arriving while prices load therefore see a fresh store.
            setBooksInStore(products, featured, false);
            Log.v(TAG, "Got products; requesting subscriptions");
            // The same map object is passed on, so a listener added through setOtherListener after
            // this point is still notified when the chain ends.
            SubscriptionsPageRequestListener subListener = new SubscriptionsPageRequestListener(otherListeners, skuList);
            SubscriptionsPageRequest subRequest = new SubscriptionsPageRequest(ctx);
            subRequest.executeAsync(subListener);
        }

        /**
         * Clears the download flag and answers every waiting caller. Each gets success if any
         * store, such as one loaded from cache, is already in memory, and the failure otherwise.
         */
        @Override
        public void onFailure(ServerResponse failure) {
            Log.v(TAG, "product request failed");
            isDownloadingProducts = false;

            if(otherListeners != null && otherListeners.size() > 0) {
                Iterator<ApiListener> listenerIterator = otherListeners.values().iterator();
                while(listenerIterator.hasNext()) {
                    ApiListener otherListener = listenerIterator.next();

                    //if there are storeProducts, return success
                    if(storeProducts != null) {
                        otherListener.onSuccess(ServerResponse.successResponse);
                    } else {
                        otherListener.onFailure(failure);
                    }
                }
            }
        }
    }

    /**
     * Uses the same flow as the all-products listener, but the response lists changed products and
     * deleted ids to merge in.
     */
    private class ChangedProductsRequestListener implements ApiListener {

        List<Product> featured = new ArrayList<Product>();
        List<Product> products = new ArrayList<Product>();
        final List<String> skuList = new ArrayList<String>();

        Map<String, ApiListener> otherListeners = new HashMap<String, ApiListener>();

        public ChangedProductsRequestListener(String tag, ApiListener listener) {
            otherListeners.put(tag, listener);
        }

        public void setOtherListener(String tag, ApiListener listener) {
            if(!otherListeners.containsKey(tag)) {
                otherListeners.put(tag, listener);
            }
        }

        /**
         * Keeps the products that were neither deleted nor changed, then merges in the server's
         * changed and new products. After that it follows the same pricing and subscription chain
         * as a full load.
         */
        @Override
        public void onSuccess(ServerResponse success) {
            Log.v(TAG, "Got changed products");
            final ChangedProductsResponse response = (ChangedProductsResponse)success;

            List<Product> products_from_server = response.getProducts();
            Set<String> deletedProductIds = response.getDeletedProductIds();
            Set<String> changedProductIds = new HashSet<String>();

            //put all the changed products into a set
            for(Product p : products_from_server) {
                changedProductIds.add(p.getId());
            }

            //products to set in the store
            List<Product> newProducts = new ArrayList<Product>();
            List<Product> newFeaturedProducts = new ArrayList<Product>();

            // Reloads the store from the persisted cache into the in-memory store fields before
            // the merge. The filtering below works on this listener's own products list.
            loadBooksFromCache();

            //if there are deleted or changed products
            if(deletedProductIds.size() > 0 || changedProductIds.size() > 0) {
                //iterate over the existing
                for(Product p : products) {
                    //if the product is neither deleted nor changed,
                    //keep it
                    if(!deletedProductIds.contains(p.getId()) && !changedProductIds.contains(p.getId())) {
                        // Example: products {a, b, c}, deleted {b}, changed {c}. The kept list is
                        // {a}, and a stays featured if it was. The merge then adds the server's
                        // copy of c. When both sets are empty, the lists are left unfiltered.
                        newProducts.add(p);
                        if(p.isFeatured()) {
                            newFeaturedProducts.add(p);
                        }
                    }
                }

                //replace the local products
                products = newProducts;
                featured = newFeaturedProducts;
            }

            //all products minus deleted plus changed (includes new)
            loadProductMaps(products, featured, products_from_server);
            // Sets the same placeholder price and collects the same SKUs as the full load, for
            // every product after the merge.
            for (Product p : products) {
                p.setLocalizedPrice(ctx.getString(R.string.unavailable_price));
                skuList.add(p.getId());
            }
            setBooksInStore(products, featured, false);
            Log.v(TAG, "Got products; requesting subscriptions");
            SubscriptionsPageRequestListener subListener = new SubscriptionsPageRequestListener(otherListeners, skuList);
            SubscriptionsPageRequest subRequest = new SubscriptionsPageRequest(ctx);
            subRequest.executeAsync(subListener);
        }

        @Override
        public void onFailure(ServerResponse failure) {
            Log.v(TAG, "changed product request failed");
            isDownloadingProducts = false;

            if(otherListeners != null && otherListeners.size() > 0) {
                Iterator<ApiListener> listenerIterator = otherListeners.values().iterator();
                while(listenerIterator.hasNext()) {
                    ApiListener otherListener = listenerIterator.next();

                    //if there are storeProducts, return success
                    if(storeProducts != null) {
                        otherListener.onSuccess(ServerResponse.successResponse);
                    } else {
                        otherListener.onFailure(failure);
                    }
                }
            }
        }
    }

    /**
     * Final stage of a refresh. It saves the subscription page, asks the purchasing manager for
     * prices of both item and subscription SKUs, and acts as the callback for that price request.
     */
    private class SubscriptionsPageRequestListener implements ApiListener, EvtetecPurchasingManager.OnStorePricesLoadedListener {

        Map<String, ApiListener> otherListeners;
        List<String> itemSkus;

        public SubscriptionsPageRequestListener(Map<String, ApiListener> otherListeners, List<String> skuList) {
            this.otherListeners = otherListeners;
            this.itemSkus = skuList;
        }

        /**
         * The download flag is cleared here, before prices arrive. The store was already saved, so
         * a new checkStoreLoaded in this gap succeeds at once instead of joining.
         */
        @Override
        public void onSuccess(ServerResponse success) {
            isDownloadingProducts= false;
            final SubscriptionPageResponse pageResponse = (SubscriptionPageResponse)success;
            final List<String> subSkus = new ArrayList<String>();

            // Saved before the SKUs are collected, so the page is cached even if the price lookup
            // never calls back.
            saveSubscriptionPage(pageResponse.getPage());
            for(SubscriptionItem sub : pageResponse.getPage().getSubscriptions()) {
                subSkus.add(sub.getIdentifier());
            }
            EvtetecPurchasingManager.getManager().requestStorePrices(itemSkus, subSkus, this);
        }

        /**
         * Clears the flag and answers each waiting caller, as the product listeners do on failure.
         */
        @Override
        public void onFailure(ServerResponse failure) {
            isDownloadingProducts = false;

            if(otherListeners != null && otherListeners.size() > 0) {
                Iterator<ApiListener> listenerIterator = otherListeners.values().iterator();
                while(listenerIterator.hasNext()) {
                    ApiListener otherListener = listenerIterator.next();

                    //if there are storeProducts, return success
                    if(storeProducts != null) {
                        otherListener.onSuccess(ServerResponse.successResponse);
                    } else {
                        otherListener.onFailure(failure);
                    }
                }
            }
        }

        /**
         * Every waiting caller gets success whatever the IabResult says, so a failed price lookup
         * still ends the refresh as successful.
         */
        @Override
        public void onPricesLoaded(IabResult result) {
            Log.v(TAG,"prices loaded");
            isDownloadingProducts = false;

            if(otherListeners != null && otherListeners.size() > 0) {
                Iterator<ApiListener> listenerIterator = otherListeners.values().iterator();
                while(listenerIterator.hasNext()) {
                    ApiListener otherListener = listenerIterator.next();
                    otherListener.onSuccess(ServerResponse.successResponse);
                }
            }
        }
    }
}
