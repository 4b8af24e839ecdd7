/*
 * Feeds a list with one user's activity timeline, loaded page by page from SabApiClient.timeline.
 * Each response entry is parsed, by its action prefix, into a Collection, Product or Follow model
 * and stored next to its raw JSON, and getView builds rows from both. isLoadMore lets the caller
 * ask for the next page only when more pages exist and no request is running. clear resets the
 * paging and loads again from the start, and clicks open detail screens or another user's profile.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.models.Collection;
import com.dalnovex.models.Follow;
import com.dalnovex.models.Product;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.ProductDetail;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class UserTimelineAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Each entry pairs the raw timeline item (action, date, action_by, author) with its parsed
	 * model; entries are only appended, in response order, until clear empties the list.
	 */
	private final ArrayList<Tuple<JSONObject, Object>> sabObjects = new ArrayList<Tuple<JSONObject, Object>>();
	
	private final Context context;
	private final String username;
	private LayoutInflater inflater;
	/**
	 * Starts at -1 so the constructor's first updateDataSet call requests page 0.
	 */
	private Integer page = -1;
	private Integer page_size = 15;
	/**
	 * Overwritten from each response; with page_count 3 and page 1 loaded, isLoadMore is true
	 * unless a request is running.
	 */
	private Integer page_count = 0;
	/**
	 * When set, this bitmap replaces the downloaded avatar on every row.
	 */
	private Bitmap avatarBitmap;
	/**
	 * True from the start of a request until its success or failure handler runs.
	 */
	private boolean is_request;

	public UserTimelineAdapter(Context context, String username) {
		this.context = context;
		this.username = username;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Rows arrive asynchronously, so the adapter starts empty.
		updateDataSet();
	}

	public boolean isLoadMore() {
		return page < page_count && !is_request;
	}
	
    public void updateDataSet() {
    	// The page number advances before the request. onSuccess clears is_request; onFailure also
    	// steps the page back, so the next scroll asks for the failed page again.
    	page++;
    	is_request = true;
    	SabApiClient.timeline(username, page, page_size, new JsonHttpResponseHandler() {
    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			try {
					page_count = response.getInt("page_count");
					JSONArray items = response.getJSONArray("timeline");
					Log.v("SABLOG", items.toString());
					// getJSONArray throws when "timeline" is missing, so that case goes to the
					// catch and adds no rows.
					if (items != null) {
						for (int i = 0; i < items.length(); i++) {
			    			JSONObject item = (JSONObject) items.get(i);
			    			// "data" holds a JSON document as a string, so it is parsed a second
			    			// time.
			    			String data = item.getString("data");
			    			JSONObject dataJson = new JSONObject(data);
			    			String action = item.getString("action");
			    			// Collections are read from the nested "collection" object, products
			    			// and follows from the whole data object, and actions with any other
			    			// prefix are skipped.
			    			if (action.startsWith("COLLECTION")) {
			    				JSONObject collection = dataJson.getJSONObject("collection");
			    				// Registered for both Boolean and boolean so every boolean field
			    				// of the model goes through this deserializer.
			    				BooleanDeserializer deserializer = new BooleanDeserializer();
			    				Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, deserializer)
			    		        .registerTypeAdapter(boolean.class, deserializer).create();
			    				Collection sabCollection = gson.fromJson(collection.toString(), Collection.class);
			    				Tuple<JSONObject, Object> tuple = new Tuple<JSONObject, Object>(item, sabCollection);
			    				sabObjects.add(tuple);
							} else if (action.startsWith("PRODUCT")) {
								BooleanDeserializer deserializer = new BooleanDeserializer();
				    			Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, deserializer)
				    	        .registerTypeAdapter(boolean.class, deserializer).create();
								Product product = gson.fromJson(dataJson.toString(), Product.class);
			    				Tuple<JSONObject, Object> tuple = new Tuple<JSONObject, Object>(item, product);
			    				sabObjects.add(tuple);
							} else if (action.startsWith("FOLLOW_USER")) {
								Gson gson = new GsonBuilder().create();
								Follow follow = gson.fromJson(dataJson.toString(), Follow.class);
			    				Tuple<JSONObject, Object> tuple = new Tuple<JSONObject, Object>(item, follow);
			    				sabObjects.add(tuple);
							}
						}
					}
    			} catch (JSONException e) {
					e.printStackTrace();
				}
    			// Cleared on the success path so isLoadMore can allow the next page.
    			is_request = false;
    		    notifyDataSetChanged();
    		}
    		
    		@Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                page--;
                is_request = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // String bodies are routed to the JSON overload so the page rollback runs for
                // either kind of error response.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
		});
    }
    
	@Override
	public int getCount() {
		return sabObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return sabObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each call inflates a fresh layout without reusing convertView; follow rows have no
	 * action_image or author views, so those holder fields stay null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view; 
		ActionHolder holder = new ActionHolder();
		JSONObject item = sabObjects.get(position).json;
		Object sabItem = sabObjects.get(position).sabItem;
		
		if (sabItem instanceof Follow) {
			view = inflater.inflate(R.layout.timeline_follow_item, parent, false);
			holder.dateTime = (TextView) view.findViewById(R.id.datetime);
			holder.action = (TextView) view.findViewById(R.id.action);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		} else {
			view = inflater.inflate(R.layout.timeline_action_item, parent, false);
			holder.dateTime = (TextView) view.findViewById(R.id.datetime);
			holder.action = (TextView) view.findViewById(R.id.action);
			holder.action_image = (ImageView) view.findViewById(R.id.action_image);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.author = (ImageView) view.findViewById(R.id.author);
		}
		
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			
			String action = item.getString("action");
			JSONObject author = item.optJSONObject("author");
			String action_name = "";
			// The verb is picked by substring in this order, so "COLLECTION_LIKE" gives "liked";
			// an action matching none of the words gives an empty verb.
			if (action.contains("LIKE")) {
				action_name = "liked";
			} else if (action.contains("COMMENT")) {
				action_name = "commented on";
			} else if (action.contains("ADD")) {
				action_name = "posted";
			} else if (action.contains("FOLLOW")) {
				action_name = "started following";
			}
			
			// action_by is required; if it is missing the exception leaves the row with only its
			// inflated layout.
			JSONObject action_by = item.getJSONObject("action_by");
			String action_username = action_by.getString("username");
			String avatar_url = action_by.getString("avatar_url");
			
			String item_name = "";
			if (sabItem instanceof Collection) {
				Collection collection = (Collection) sabItem;
				// A null like flag is set to false on the stored model, so later readers of the
				// same object see false.
				if (collection.getIs_like() == null) collection.setIs_like(false);
				item_name = collection.getCollection_name();
				// author is optional; its avatar is shown and made clickable only when present.
				if (author != null) {
					imageLoader.displayImage(author.getString("avatar_url"), holder.author, Settings.IMAGE_OPTIONS);
					final String author_username = author.getString("username");
					holder.author.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUser(author_username);
						}
					});
				}
				// High-density screens get the full image, others the 300 variant.
				imageLoader.displayImage(Settings.isDensityHd() ? collection.getImage(): collection.getImage_300(), holder.action_image, Settings.IMAGE_COLLECTION_OPTIONS);
			} else if (sabItem instanceof Product) {
				Product product = (Product) sabItem;
				item_name = product.getProduct_name();
				if (product.getIs_like() == null) product.setIs_like(false);
				imageLoader.displayImage(product.getImage().getUrl_300(), holder.action_image, Settings.IMAGE_COLLECTION_OPTIONS);
			} else if (sabItem instanceof Follow) {
				Follow follow = (Follow) sabItem;
				item_name = follow.getUsername();
			}

			if (avatarBitmap != null) {
				holder.avatar.setImageBitmap(avatarBitmap);
			} else {
				imageLoader.displayImage(avatar_url, holder.avatar, Settings.IMAGE_USER_OPTIONS);
			}
			// Three colored spans for actor, verb and item name, rendered through Html.fromHtml;
			// for example "user1 liked Summer".
			String action_format_string = String.format("<font color='#1E1E1E'>%s</font> <font color='#AAAAAA'>%s</font> <font color='#1E1E1E'>%s</font>", action_username, action_name, item_name);
			
			// "date" is given in seconds
			Date d = new Date(item.getLong("date") * 1000);
		    PrettyTime p = new PrettyTime();
		    holder.dateTime.setText(p.format(d));
			holder.action.setText(Html.fromHtml(action_format_string));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Opens ProfileActivity for another user; a tap on this adapter's own username does nothing,
	 * and TextUtils.equals also handles nulls.
	 */
	public void showUser(String name) {
		if (!TextUtils.equals(username, name)) {
			Intent ui_intent = new Intent(context, ProfileActivity.class);
			ui_intent.putExtra("username", name);
			context.startActivity(ui_intent);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject json = sabObjects.get(position).json;
		Object sabItem = sabObjects.get(position).sabItem;
		// Collections open for a result with COLLECTION_DETAIL_REQUEST, so context must be an
		// Activity. Products open without a result, and follow rows do nothing.
		if (sabItem instanceof Collection) {
			Collection collection = (Collection) sabItem;
    		int item_id = collection.getId();
    		Intent ui_intent = new Intent(context, CollectionDetail.class);
			// The id travels under a key read from the item_id string resource.
			ui_intent.putExtra(context.getString(R.string.item_id), item_id);
			((Activity) context).startActivityForResult(ui_intent, Settings.COLLECTION_DETAIL_REQUEST);
		} else if (sabItem instanceof Product) {
			Product product = (Product) sabItem;
			int item_id = product.getId();
			Intent ui_intent = new Intent(context, ProductDetail.class);
			ui_intent.putExtra(context.getString(R.string.item_id), item_id);
			context.startActivity(ui_intent);
		}
	}
	
	/**
	 * Used only as a local grouping of row views within getView, not stored on the view.
	 */
	class ActionHolder {
		public TextView dateTime;
		public TextView action;
		public ImageView action_image;
		public ImageView avatar;
		public ImageView author;
	}

	/**
	 * Holds the raw JSON as json and the parsed model as sabItem.
	 */
	class Tuple<X, Y> { 
	  public final X json; 
	  public final Y sabItem; 
	  public Tuple(X x, Y y) { 
	    this.json = x; 
	    this.sabItem = y; 
	  } 
	} 
	
	/**
	 * Resets page and page_count so updateDataSet requests page 0 again; the list is redrawn by
	 * notifyDataSetChanged in the success handler.
	 */
	public void clear() {
		sabObjects.clear();
		page = -1;
		page_count = 0;
		updateDataSet();
	}

	/**
	 * Redraws the list so every row picks up the new avatar.
	 */
	public void setAvatar(Bitmap bitmap) {
		avatarBitmap = bitmap;
		this.notifyDataSetChanged();
	}
}
