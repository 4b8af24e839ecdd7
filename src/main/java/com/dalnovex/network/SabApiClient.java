/*
 * Sends requests to a JSON web API through two shared loopj clients, one asynchronous and one that
 * blocks the caller, and formats server timestamps as relative times. Each endpoint method builds
 * a JSONObject body or RequestParams query, prints and swallows any JSONException, and passes it
 * to a small set of get/post helpers that prefix the base URL. The helpers use the async client,
 * except syncpost, which uses the blocking one. The two clients share one persistent cookie store,
 * so the session cookie set at login goes out on both. setCookieStore must run before login,
 * because login clears that store. setHeader adds the device, version and language headers to both
 * clients.
 */
package com.dalnovex.network;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dalnovex.Settings;
import com.dalnovex.models.Collection;
import com.dalnovex.models.CollectionProduct;
import com.dalnovex.models.Product;
import com.dalnovex.sab.fittingroom.ProductLayout;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.units.Decade;

public class SabApiClient {

    /**
     * Every get and post helper goes through this, so the client returned here decides how all
     * requests except syncpost are sent.
     */
    private static AsyncHttpClient  getClient() {
    	return asyncHttpClient;
    }

    /**
     * SyncHttpClient runs the request on the calling thread and returns only after the handler has
     * run. Only syncpost uses it.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    /**
     * Stays null until setCookieStore runs. Both clients point at this one store, so cookies from
     * either client's responses go out on both.
     */
    private static PersistentCookieStore persistentCookieStore;

    /**
     * Sends params as a query string. params must be non-null, because its toString is logged
     * before sending.
     */
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	Log.v("SABLOG", url);
    	Log.v("SABLOG", params.toString());
        getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * GET with no query string. Endpoints such as is_authenticated rely only on the stored session
     * cookie.
     */
    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
    	Log.v("SABLOG", url);
    	getClient().get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Adds "device_type": "Android" to the caller's own JSONObject, so the object passed in keeps
     * that key afterwards. If building the entity fails, postparams stays null and the request
     * goes out with no body.
     */
    public static void post(String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
		StringEntity postparams = null;
    	Log.v("SABLOG", url);
		try {
			params.put("device_type", "Android");
			postparams = new StringEntity(params.toString(), "application/json", "UTF-8");
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
    	getClient().post(null, getAbsoluteUrl(url), postparams, "application/json", responseHandler);
    }

    /**
     * Same body handling as post, but sent on syncHttpClient. The call blocks until the response
     * has been handled, so Android will not let it run on the main thread.
     */
    public static void syncpost(String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
		StringEntity postparams = null;
    	Log.v("SABLOG", url);
		try {
			params.put("device_type", "Android");
			postparams = new StringEntity(params.toString(), "application/json", "UTF-8");
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
		syncHttpClient.post(null, getAbsoluteUrl(url), postparams, "application/json", responseHandler);
    }

    /**
     * POST with no entity, only the JSON content type. The id-in-path endpoints below use it, for
     * example like and unlike.
     */
    public static void post(String url, AsyncHttpResponseHandler responseHandler) {
    	Log.v("SABLOG", url);
    	getClient().post(null, getAbsoluteUrl(url), null, "application/json", responseHandler);
    }

    /**
     * For calls inside this class whose arguments are RequestParams and a JsonHttpResponseHandler,
     * Java picks this more specific private overload. It behaves the same as the public one.
     */
    private static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
    	Log.v("SABLOG", url);
    	Log.v("SABLOG", params.toString());
		getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

	/**
	 * Plain string concatenation, so relative paths must not start with "/". The base comes from
	 * the "sab.api.url" system property when set, otherwise the built-in default. For example,
	 * "top" becomes the default base followed by "top".
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("sab.api.url", "https://fashion-app.example/api/v0/") + relativeUrl;
	}

	/**
	 * page and page_size go in the JSON body. Android's JSONObject.put with a null value removes
	 * the key, so a null page is simply left out rather than sent as null.
	 */
	public static void getTop(Integer page, Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("top", jsonParams, responseHandler);
	}

	public static void isAuthenticated(JsonHttpResponseHandler responseHandler) {
        get("is_authenticated", responseHandler);
	}

	/**
	 * Clears the stored cookies first, so no cookie from an earlier session goes out with the new
	 * login. setCookieStore must already have run, or persistentCookieStore is null here.
	 */
	public static void login(String username, String password,
			JsonHttpResponseHandler responseHandler) {
		persistentCookieStore.clear();
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("username", username);
			jsonParams.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("login", jsonParams, responseHandler);
	}

	/**
	 * Sends the single given value under the "email_username" key.
	 */
	public static void resetPassword(String email_username,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("email_username", email_username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("reset_password", jsonParams, responseHandler);
	}

	public static void register(String username, String email, String gender, String password,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		jsonParams.put("username", username);
			jsonParams.put("email", email);
			jsonParams.put("gender", gender);
			jsonParams.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("register_user", jsonParams, responseHandler);
	}

	/**
	 * Uses GET and leaves the local cookie store as it is. Only login clears it.
	 */
	public static void logout(JsonHttpResponseHandler responseHandler) {
		get("logout", responseHandler);
	}

	/**
	 * Posts with no body. The overload taking a username posts to "user/name" instead.
	 */
	public static void profile(AsyncHttpResponseHandler responseHandler) {
		post("user/profile", responseHandler);
	}

	/**
	 * The empty object still becomes {"device_type":"Android"} once post adds its key.
	 */
	public static void getDefaultDresses(JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
        post("product/get_default_dresses", jsonParams, responseHandler);
	}

	/**
	 * Sends a GET query. Each filter array is copied into a HashSet, which drops duplicates and
	 * does not keep order: category {3, 3, 5} is sent as the two values 3 and 5. Every array must
	 * be non-null, because Arrays.asList throws on null. An empty array gives an empty set.
	 */
	public static void getProducts(Integer page, Integer page_size, Integer[] category, Integer[] subcategory, Integer[] labels, JsonHttpResponseHandler responseHandler) {
    	RequestParams requestParams = new RequestParams();
    	requestParams.put("page", page);
    	requestParams.put("page_size", page_size);
    	Set<Integer> category_set = new HashSet<Integer>(	Arrays.asList(category));
    	Set<Integer> subcategory_set = new HashSet<Integer>(	Arrays.asList(subcategory));
    	Set<Integer> label_set = new HashSet<Integer>(	Arrays.asList(labels));
    	requestParams.put("filter_category[]", category_set);
    	requestParams.put("filter_sub_category[]", subcategory_set);
    	requestParams.put("filter_label[]", label_set);
    	get("get_products", requestParams, responseHandler);
	}
	
	/**
	 * Same endpoint as getProducts, with only the label filter plus "sale"=true.
	 */
	public static void getSaleProducts(Integer page, Integer page_size, Integer[] labels, JsonHttpResponseHandler responseHandler) {
    	RequestParams requestParams = new RequestParams();
    	requestParams.put("page", page);
    	requestParams.put("page_size", page_size);
    	Set<Integer> label_set = new HashSet<Integer>(	Arrays.asList(labels));
    	requestParams.put("filter_label[]", label_set);
    	requestParams.put("sale", true);
    	get("get_products", requestParams, responseHandler);
	}

	public static void wishlist(Integer page, Integer page_size,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("watchlist", jsonParams, responseHandler);
	}

	/**
	 * The list becomes a JSON array under "products". The log line shows the body before post adds
	 * device_type.
	 */
	public static void add_wishlist(List<Integer> products,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("products", new JSONArray(products));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Log.v("SABLOG", jsonParams.toString());
        post("watchlist/add", jsonParams, responseHandler);
	}

	/**
	 * Unlike the list overload, a single id goes into the URL path and the request has no body.
	 */
	public static void add_wishlist(Integer product,
			JsonHttpResponseHandler responseHandler) {
			// %d formats with Locale.US, so the digits are ASCII whatever the device's locale. A null
			// product becomes the text "null" in the path, not an exception. Example: 42 gives
			// "watchlist/42/add".
			String url = String.format(Locale.US, "watchlist/%d/add", product);
			post(url, responseHandler);
	}

	/**
	 * The username key is optional and left out when null. page and page_size are always set.
	 */
	public static void collections(String username, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		if (username != null) {
    			jsonParams.put("username", username);
    		}
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/collections", jsonParams, responseHandler);
	}

	/**
	 * Sends the full layout of an existing collection, whose id goes in the path
	 * ("collection/7/update/full" for 7). products and background must be non-null. Each product
	 * entry is built from getPositionX/getPositionY, while the background entry uses getX/getY.
	 */
	public static void update_collection(Integer id, String name, String model_type,
			List<ProductLayout> products, boolean wild, ProductLayout background, 
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
		try {
        	JSONArray jsonProducts = new JSONArray();
        	for (ProductLayout product: products) {
        		JSONObject jsonProduct = new JSONObject();
        		jsonProduct.put("id", product.getProductId());
        		jsonProduct.put("x", product.getPositionX());
        		jsonProduct.put("y", product.getPositionY());
        		jsonProduct.put("scale", product.getScale());
        		jsonProduct.put("angle", product.getRotate());
        		jsonProducts.put(jsonProduct);
        	}
        	// The background is added as the last element of the same "products" array, and only
        	// when it has a product id.
        	if (background.getProductId() != null) {
        		JSONObject jsonBackground = new JSONObject();
        		jsonBackground.put("id", background.getProductId());
        		jsonBackground.put("x", background.getX());
        		jsonBackground.put("y", background.getY());
        		jsonBackground.put("scale", background.getScale());
        		jsonBackground.put("angle", background.getRotate());
        		jsonProducts.put(jsonBackground);
        	}
        	if (model_type != null) {
        		jsonParams.put("model_type", model_type);
        	}
			jsonParams.put("products", jsonProducts);
        	jsonParams.put("collection_name", name);
        	// Always sends is_public true. delete_collection sends false through the same
        	// endpoint.
        	jsonParams.put("is_public", true);
        	jsonParams.put("is_wild", wild);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, "collection/%d/update/full", id);
        post(url, jsonParams, responseHandler);
	}

	/**
	 * Like, unlike and the product variants all POST to a path built from the id, with no body.
	 */
	public static void like_collection(Integer id,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "collection/%d/like", id);
		post(url, responseHandler);
	}

	public static void unlike_collection(Integer id,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "collection/%d/unlike", id);
		post(url, responseHandler);
	}

	public static void like_product(Integer id,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "product/%d/like", id);
		post(url, responseHandler);
	}

	public static void unlike_product(Integer id,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "product/%d/unlike", id);
		post(url, responseHandler);
	}

	/**
	 * Pages through "following/timeline". No username is sent, so the server decides whose feed it
	 * is from the session.
	 */
	public static void friendsTimeline(Integer page, Integer page_size,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("following/timeline", jsonParams, responseHandler);
	}

	/**
	 * Like the other user lists below, this leaves out username when it is null and always sends
	 * the paging keys.
	 */
	public static void timeline(String username, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		if (username != null) {
    			jsonParams.put("username", username);
    		}
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/timeline", jsonParams, responseHandler);
	}

	/**
	 * Reads the Settings values at the time of the call. Changes made to Settings afterwards reach
	 * the headers only if this is called again.
	 */
	public static void setHeader() {
		asyncHttpClient.addHeader("device-id", Settings.DEVICE_ID);
		asyncHttpClient.addHeader("version", Settings.VERSION);
		asyncHttpClient.addHeader("language-code", Settings.LANGUAGE_CODE);
		syncHttpClient.addHeader("device-id", Settings.DEVICE_ID);
		syncHttpClient.addHeader("version", Settings.VERSION);
		syncHttpClient.addHeader("language-code", Settings.LANGUAGE_CODE);
	}

	/**
	 * Needs a Context because loopj's PersistentCookieStore keeps cookies in SharedPreferences, so
	 * a session outlives the process. Call this before login and before any request that needs the
	 * session.
	 */
	public static void setCookieStore(Context context) {
		persistentCookieStore = new PersistentCookieStore(context);
		asyncHttpClient.setCookieStore(persistentCookieStore);
		syncHttpClient.setCookieStore(persistentCookieStore);
	}

	/**
	 * Removes one watchlist entry by id in the path. clear_watchlist posts with no id and no body.
	 */
	public static void remove_watchlist_item(Integer id,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "watchlist/%d/remove", id);
		post(url, responseHandler);
	}

	public static void clear_watchlist(JsonHttpResponseHandler responseHandler) {
		post("watchlist/clear", responseHandler);
	}

	/**
	 * Follow and unfollow differ only in the endpoint. Both send just the target username.
	 */
	public static void follow(String username,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		jsonParams.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/follow", jsonParams, responseHandler);
	}

	public static void unfollow(String username,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		jsonParams.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/unfollow", jsonParams, responseHandler);
	}

	/**
	 * Takes an int, so unlike the Integer-taking methods, the id cannot be null here. The request
	 * is a POST with no body.
	 */
	public static void get_collection(int collectionId,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "collection/%d", collectionId);
		post(url, responseHandler);
	}

	public static void get_product(int productId,
			JsonHttpResponseHandler responseHandler) {
		String url = String.format(Locale.US, "product/%d", productId);
		post(url, responseHandler);
	}

	/**
	 * The product id goes in the path and the paging goes in the body. collection_comments follows
	 * the same pattern.
	 */
	public static void product_comments(int productId, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, "product/%d/comments", productId);
		post(url, jsonParams, responseHandler);
	}

	/**
	 * Sends no result to the caller. The body is {"items":[{"id":productId,"type_id":type}]}, and
	 * the built-in handler only logs a JSON object response.
	 */
	public static void product_view(int productId, Integer type) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		JSONObject jsonProduct = new JSONObject();
    		jsonProduct.put("id", productId);
    		jsonProduct.put("type_id", type);
    		JSONArray jsonProducts = new JSONArray();
    		jsonProducts.put(jsonProduct);
			jsonParams.put("items", jsonProducts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	super.onSuccess(statusCode, headers, response);
                Log.v("SABLOG", response.toString());
            }
    	};
        post("user/add_product_stat", jsonParams, responseHandler);
	}

	/**
	 * Builds the same one-item "items" body as product_view, sent to the collection stat endpoint.
	 */
	public static void collection_view(int collectionId, Integer type) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		JSONObject jsonProduct = new JSONObject();
    		jsonProduct.put("id", collectionId);
    		jsonProduct.put("type_id", type);
    		JSONArray jsonProducts = new JSONArray();
    		jsonProducts.put(jsonProduct);
			jsonParams.put("items", jsonProducts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	super.onSuccess(statusCode, headers, response);
                Log.v("SABLOG", response.toString());
            }
    	};
        post("user/add_collection_stat", jsonParams, responseHandler);
	}

	public static void collection_comments(int collectionId, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, "collection/%d/comments", collectionId);
		post(url, jsonParams, responseHandler);
	}

	/**
	 * The comment text goes under "comment" and the product id in the path.
	 * post_collection_comment mirrors this for collections.
	 */
	public static void post_product_comment(int productId, String message,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("comment", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, "product/%d/comments/add", productId);
		post(url, jsonParams, responseHandler);
	}

	public static void post_collection_comment(int collectionId,
			String message, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("comment", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, "collection/%d/comments/add", collectionId);
		post(url, jsonParams, responseHandler);
	}

	/**
	 * followers, followings and user_search all build the same optional-username, paged body and
	 * differ only in endpoint.
	 */
	public static void followers(String username, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		if (username != null) {
    			jsonParams.put("username", username);
    		}
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/followers", jsonParams, responseHandler);
	}

	public static void followings(String username, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		if (username != null) {
    			jsonParams.put("username", username);
    		}
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/following", jsonParams, responseHandler);
	}

	public static void user_search(String username, Integer page,
			Integer page_size, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
    		if (username != null) {
    			jsonParams.put("username", username);
    		}
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("user/search", jsonParams, responseHandler);
	}

	/**
	 * The pattern expects a numeric zone offset such as "+0200" right after the seconds, with no
	 * space. Locale.ENGLISH keeps parsing independent of the device language. If parsing fails,
	 * date stays null and is still passed to PrettyTime.
	 */
	public static String timeAgo(String timestamp) {
	    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ENGLISH);
	    Date date = null;
		try {
			date = format.parse(timestamp);
			Log.v("SABLOG", "" + date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Measures against the current time. Removing Decade makes long spans read in years
		// instead of decades.
		PrettyTime t = new PrettyTime(new Date());
		t.removeUnit(Decade.class);
		return t.format(date);
	}

	/**
	 * Builds the same body as update_collection plus "revision" 1, and posts to the create
	 * endpoint without an id in the path.
	 */
	public static void add_collection(String name, String model_type,
			List<ProductLayout> products, boolean wild, 
			ProductLayout background, ProductLayout model,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
        	JSONArray jsonProducts = new JSONArray();
        	for (ProductLayout product: products) {
        		JSONObject jsonProduct = new JSONObject();
        		jsonProduct.put("id", product.getProductId());
        		jsonProduct.put("x", product.getPositionX());
        		jsonProduct.put("y", product.getPositionY());
        		jsonProduct.put("scale", product.getScale());
        		jsonProduct.put("angle", product.getRotate());
        		jsonProducts.put(jsonProduct);
        	}
        	if (background.getProductId() != null) {
        		JSONObject jsonBackground = new JSONObject();
        		jsonBackground.put("id", background.getProductId());
        		jsonBackground.put("x", background.getX());
        		jsonBackground.put("y", background.getY());
        		jsonBackground.put("scale", background.getScale());
        		jsonBackground.put("angle", background.getRotate());
        		jsonProducts.put(jsonBackground);
        	}
        	if (model_type != null) {
        		jsonParams.put("model_type", model_type);
        	}
        	jsonParams.put("products", jsonProducts);
        	jsonParams.put("collection_name", name);
        	jsonParams.put("is_public", true);
        	jsonParams.put("is_wild", wild);
        	jsonParams.put("revision", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("collection/add/full", jsonParams, responseHandler);
	}

	/**
	 * Sends the new and old passwords together in one body.
	 */
	public static void change_password(String password, String old_password,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("password", password);
			jsonParams.put("old_password", old_password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("change_password", jsonParams, responseHandler);
	}

	public static void validate_email(JsonHttpResponseHandler responseHandler) {
		post("validate_email", responseHandler);
	}

	/**
	 * Unlike login, this does not clear the cookie store before sending the token.
	 */
	public static void login_facebook(String token,
			JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
			jsonParams.put("access_token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        post("login_facebook", jsonParams, responseHandler);
	}

	/**
	 * Registration by token sends username, email and the token under "access_token".
	 */
	public static void register_facebook(String username, String token, String email,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("username", username);
			jsonParams.put("email", email);
			jsonParams.put("access_token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("register_facebook", jsonParams, responseHandler);
	}

	public static void facebook_avatar(String facebook_id,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("facebook_id", facebook_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("user/avatar/add/facebook", jsonParams, responseHandler);
	}

	/**
	 * device_type is set here and set again by syncpost. The call goes through the blocking
	 * client, so it must be made off the main thread.
	 */
	public static void register_token(String token,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("push_token", token);
			jsonParams.put("device_type", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		syncpost("register_token", jsonParams, responseHandler);
	}

	/**
	 * Looks up a user by name at "user/name". It is unrelated to the no-argument profile overload.
	 */
	public static void profile(String username,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("username", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("user/name", jsonParams, responseHandler);
	}

	/**
	 * The search text and the paging go together in one JSON body.
	 */
	public static void search(String search, Integer page, Integer page_size,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("page", page);
			jsonParams.put("page_size", page_size);
			jsonParams.put("search", search);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("search", jsonParams, responseHandler);
	}

	/**
	 * Base64 grows the data by a third: 30000 bytes become 40000 characters, and DEFAULT also
	 * inserts line breaks. The filename is always "1.jpg".
	 */
	public static void add_avatar(byte[] avatar,
			JsonHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			String encodedImage = Base64.encodeToString(avatar, Base64.DEFAULT);
			jsonParams.put("file", encodedImage);
			jsonParams.put("filename", "1.jpg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post("user/avatar/add", jsonParams, responseHandler);
	}

	/**
	 * Does not call a delete endpoint. It rebuilds the full product list from the collection and
	 * sends it to the update endpoint with is_public and is_active false. Revision is sent only
	 * when the collection has one.
	 */
	public static void delete_collection(Collection collection, JsonHttpResponseHandler responseHandler) {
    	JSONObject jsonParams = new JSONObject();
    	try {
        	JSONArray jsonProducts = new JSONArray();
        	for (CollectionProduct collectionProduct: collection.getProducts()) {
        		Product product = collectionProduct.getProduct();
        		JSONObject jsonProduct = new JSONObject();
        		jsonProduct.put("id", product.getId());
        		jsonProduct.put("x", collectionProduct.getX());
        		jsonProduct.put("y", collectionProduct.getY());
        		jsonProduct.put("scale", collectionProduct.getScale());
        		jsonProduct.put("angle", collectionProduct.getAngle());
        		jsonProducts.put(jsonProduct);
        	}
        	String model_type = collection.getModel_type();
        	if (model_type != null) {
        		jsonParams.put("model_type", model_type);
        	}
        	jsonParams.put("products", jsonProducts);
        	jsonParams.put("collection_name", collection.getCollection_name());
        	jsonParams.put("is_public", false);
        	jsonParams.put("is_active", false);
        	jsonParams.put("is_wild", collection.getIs_wild());
        	Integer revision = collection.getRevision();
        	if (revision != null) {
        		jsonParams.put("revision", revision);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The collection's own id goes in the path, the same URL update_collection uses.
		String url = String.format(Locale.US, "collection/%d/update/full", collection.getId());
        post(url, jsonParams, responseHandler);
	}

	public static void get_labels(JsonHttpResponseHandler responseHandler) {
		post("labels", responseHandler);
	}

	/**
	 * Reports the "opened" action for a notification.
	 */
	public static void notification_action(String id) {
		notification_action(id, "opened");
	}

	/**
	 * Sent through syncpost, so this blocks until the server answers. The handler only logs a JSON
	 * object response.
	 */
	public static void notification_action(String id, String message) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("notification_id", id);
			jsonParams.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	super.onSuccess(statusCode, headers, response);
                Log.v("SABLOG", response.toString());
            }
    	};
        syncpost("notification/action", jsonParams, responseHandler);
    }

	/**
	 * The body is only {"device_type":"Android"} once post adds it. The onFailure override just
	 * passes the call on to the default handling.
	 */
	public static void recommend() {
		JSONObject jsonParams = new JSONObject();
    	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	super.onSuccess(statusCode, headers, response);
                Log.v("SABLOG", response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            	super.onFailure(statusCode, headers, responseString, throwable);
            }
    	};
        post("recommended_to_friend", jsonParams, responseHandler);
	}

}
