/*
 * Holds one catalog book parsed from a server JSON object: its texts, ordering, flags, prices,
 * channel list and asset URLs. The constructor reads each field once and gives optional keys
 * defaults. The price and store setters update both the field and the same JSONObject, which is
 * kept as objToSave. As a result, getJsonObject returns data that a new Product would read back
 * with those changes. Equality and hashCode use only id, and getFiles passes file work to
 * BookFileManager, keyed by id.
 */
package com.evtetec.istorytime.api.model;

import com.evtetec.istorytime.ZKApplication;
import com.evtetec.istorytime.service.BookFileManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	String id;
	String title;
	String subtitle;
	String shortDescription;
	String longDescription;
	int sortOrder;
	int featuredSortOrder;
	boolean free;
	boolean newProduct;
	boolean featured;
	boolean previewAvailable;
	boolean allowsSubscription;
	String version;
	List<String> channels;
	URL libraryThumbnailUrl;
	URL storeThumbnailUrl;
	URL detailThumbnailUrl;
	URL featuredThumbnailUrl;
	URL assetUrl;
	URL plistUrl;
	URL audioUrl;
	URL previewAssetUrl;
	URL previewPlistUrl;
	URL previewAudioUrl;
	String localizedPrice;
	double fuhuCoins;
	String localizedFuhuCoinPrice;
	double fuhuPrice;
	/**
	 * Stays false unless the JSON has published_android or setAvailableInStore is called.
	 */
	boolean availableInStore = false;
	int tapjoyPoints;

	boolean nabiFree;
	
	URL educationCornerUrl;

	
	/**
	 * Returns null when the key is absent or its text is not a well-formed URL, so any URL getter
	 * may return null.
	 */
	private URL getJsonUrl(JSONObject jso, String key) {
		URL url = null;
		
		try {
			url = new URL(jso.getString(key));
		} catch (JSONException ex) {
			
		} catch (MalformedURLException e) {
		}

		return url;
	}

	
	/**
	 * This is the JSONObject passed to the constructor itself, not a copy, so setter writes also
	 * change the caller's object.
	 */
	JSONObject objToSave;
	
	public JSONObject getJsonObject() {
		return objToSave;
	}
	
	public Product(JSONObject json) {
		localizedPrice = null;
		
		try {
			objToSave = json;

			// id and title are required. If either is missing, getString throws and the catch
			// skips every later field, leaving strings and URLs null, numbers 0 and flags false.
			id = json.getString("id");
			title = json.getString("title");
			subtitle = json.optString("subtitle", "");
			shortDescription = json.optString("short_description", "");
			longDescription = json.optString("long_description", "");
			sortOrder = json.optInt("sort_order", 0);
			// Defaults to 9999 when absent, unlike sort_order, which defaults to 0.
			featuredSortOrder = json.optInt("featured_sort_order", 9999);
			// Any nonzero integer counts as true (for example 2 gives true), and a missing key
			// gives false.
			free = json.optInt("free", 0) == 0 ? false : true;
			newProduct = json.optInt("new", 0) == 0 ? false : true;
			featured = json.optInt("featured", 0) == 0 ? false : true;
			localizedFuhuCoinPrice = "Unavailable";
			// Stored as a double, so fuhu_coins 5 gives the label "5.0 coins". A missing key
			// leaves -1 and the label "Unavailable".
			fuhuCoins = json.optInt("fuhu_coins", -1);
			if (fuhuCoins >= 0) {
				localizedFuhuCoinPrice = fuhuCoins + " coins";
			}
			fuhuPrice = json.optInt("fuhu_price", -1);
			previewAvailable = json.optInt("preview_available", 0) == 0 ? false : true;
			allowsSubscription = json.optInt("allows_subscription", 0) == 0 ? false : true;
			version = json.optString("version", "0");
			
			channels = new ArrayList<String>();

			// optJSONArray returns null when channels is absent or not an array; the list then
			// stays empty rather than null.
			JSONArray channelsArray = json.optJSONArray("channels");
			
			if (channelsArray != null && channelsArray.length() > 0) {
				for (int i = 0; i < channelsArray.length(); ++i) {
					// Each entry is converted to text, and a missing entry becomes "".
					channels.add(channelsArray.optString(i, ""));
				}
			}
			
			// 299 is kept if tapjoy_points is missing or is not an integer string, for example
			// "abc" or "12.5".
			tapjoyPoints = 299;
			
			try {
				tapjoyPoints = Integer.parseInt(json.optString("tapjoy_points", "299"));
			} catch (Exception ex) {
				
			}

			libraryThumbnailUrl = getJsonUrl(json, "library_thumbnail_url");
			storeThumbnailUrl = getJsonUrl(json, "store_thumbnail_url");
			detailThumbnailUrl = getJsonUrl(json, "detail_thumbnail_url");

			// Read only for featured products; otherwise it stays null.
			if (featured) {
				featuredThumbnailUrl = getJsonUrl(json, "featured_store_thumbnail_url");
			}

			assetUrl = getJsonUrl(json, "asset_url");
            plistUrl = getJsonUrl(json, "plist_url");
            audioUrl = getJsonUrl(json, "audio_url");

			// Preview URLs are read only when preview_available is nonzero, so otherwise they stay
			// null.
			if (isPreviewAvailable()) {
				previewAssetUrl = getJsonUrl(json, "preview_asset_url");
				previewPlistUrl = getJsonUrl(json, "preview_plist_url");
				previewAudioUrl = getJsonUrl(json, "preview_audio_url");
			}

			// Stays null when the key is absent, because the field was cleared at the start.
			if (json.has("localized_price")) {
                this.localizedPrice = json.getString("localized_price");
			}
			
			if (json.has("education_corner_url_android")) {
				educationCornerUrl = getJsonUrl(json, "education_corner_url_android");
			}

			if (json.has("published_android")) {
				availableInStore = json.optInt("published_android",0) == 0 ? false : true;
			}

			nabiFree = false;

			// nabi_free is used only when ZKApplication.isFuhuDreamtab() is true, and then it can
			// only switch free on, never off.
			if (json.has("nabi_free") && ZKApplication.isFuhuDreamtab()) {
				nabiFree = json.optInt("nabi_free", 0) == 0 ? false : true;
				
				if (nabiFree) {
					free = true; // give access for free in Nabi
				}
			}
		} catch (JSONException ex) {
			// A parse failure is only printed, so the object still exists with partial data.
			ex.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public String getShortDescription() {
		return shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public int getFeaturedSortOrder() {
		return featuredSortOrder;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isNewProduct() {
		return newProduct;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isPreviewAvailable() {
		return previewAvailable;
	}

	public boolean isAllowsSubscription() {
		return allowsSubscription;
	}

	public List<String> getChannels() {
		return channels;
	}

	public String getVersion() {
		return version;
	}

	public URL getLibraryThumbnailUrl() {
		return libraryThumbnailUrl;
	}

	public URL getStoreThumbnailUrl() {
		return storeThumbnailUrl;
	}

	public URL getDetailThumbnailUrl() {
		return detailThumbnailUrl;
	}

	public URL getFeaturedThumbnailUrl() {
		return featuredThumbnailUrl;
	}

	public URL getAssetUrl() {
		return assetUrl;
	}

	public URL getPlistUrl() {
		return plistUrl;
	}

	public URL getPreviewAssetUrl() {
		return previewAssetUrl;
	}

    public URL getPreviewAudioUrl() {
        return previewAudioUrl;
    }

	public URL getPreviewPlistUrl() {
		return previewPlistUrl;
	}

	public URL getAudioUrl() {
		return audioUrl;
	}

	public String getLocalizedPrice() {
		return localizedPrice;
	}

    public double getPriceInFuhuCoins() {
        return fuhuCoins;
    }

    public String getLocalizedFuhuCoinPrice() {
        return localizedFuhuCoinPrice;
    }

    public double getFuhuPrice() {
        return fuhuPrice;
    }

    public void setFuhuPrice(double fuhuPrice) {
        this.fuhuPrice = fuhuPrice;
        try {
            // Written back so that the saved JSON carries the new price.
            objToSave.put("fuhu_price", fuhuPrice);
        } catch (JSONException e) {}
    }

	/**
	 * Returns the free flag, which the constructor already set to true when nabi_free applied.
	 */
	public boolean isNabiFree() {
		return isFree();
	}

    public void setPriceInFuhuCoins(double priceInFuhuCoins) {
        this.fuhuCoins = priceInFuhuCoins;
        try {
            objToSave.put("fuhu_coins", priceInFuhuCoins);
        } catch (JSONException e) {}
        // The label casts to int, so 12.0 gives "12 coins" and 4.9 gives "4 coins".
        this.localizedFuhuCoinPrice = (int) priceInFuhuCoins + " coins";
    }

	public void setLocalizedPrice(String localizedPrice) {
		this.localizedPrice = localizedPrice;

        // A null price clears the field but leaves any earlier localized_price in objToSave, so a
        // Product rebuilt from it would get the old price back.
        if (localizedPrice != null) {
            try {
                objToSave.put("localized_price", localizedPrice);
            } catch (JSONException e) {}
        }
	}

	public boolean isAvailableInStore() {
		return availableInStore;
	}

	public void setAvailableInStore(boolean availableInStore) {
		this.availableInStore = availableInStore;
        try {
            // Written under the key that the constructor reads.
            objToSave.put("published_android", availableInStore ? 1 : 0);
        } catch (JSONException e) {}
	}

    /**
     * Asks the file manager for this id on each call.
     */
    public boolean isPreviewInstalled() {
        return getFiles().isPreviewInstalled();
    }

	public int getTapjoyPoints() {
		return tapjoyPoints;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Product product = (Product) o;

        // Products with the same id are equal whatever their other fields; hashCode agrees because
        // it hashes only id.
        return id.equals(product.id);

    }

	public URL getEducationCornerUrl() {
		return educationCornerUrl;
	}

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public BookFileManager getFiles() {
        return BookFileManager.getManager(this.getId());
    }
}
