/*
 * Shows a user's collections as an image grid that loads page by page from
 * SabApiClient.collections. The adapter sends the first request from its constructor. After that,
 * the grid's scroll listener calls updateDataset whenever the last cells come into view and
 * isLoadMore allows it. The scroll listener and the asynchronous handlers share page, page_count
 * and is_request. A success appends the decoded Collection objects and refreshes the grid, and a
 * failure rolls page back so the same page is asked for again. Tapping a cell opens
 * CollectionDetail with that collection's id.
 */
package com.dalnovex.sab.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.models.Collection;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.CollectionDetail;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCollections extends BaseActivity {
	private String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// username must be set before the adapter is built, because the adapter's constructor
		// already sends a request that uses it.
		username = getIntent().getStringExtra("username");

		setContentView(R.layout.profile_detail);

		// GridView collections
		GridView list = (GridView) findViewById(R.id.list);

		// Headline title
		TextView title = (TextView) findViewById(R.id.name);
		// This is the default headline; it is replaced below when a username was passed.
		title.setText(this.getString(R.string.my_creations));

		if (username != null) {
			String text = String.format(this.getString(R.string.user_creations), username);
			title.setText(text);
		}
		title.setTypeface(FONT_CAVIAR_DREAMS);

		final CollectionListAdapter adapter = new CollectionListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// For example, with firstVisibleItem 0, 12 cells visible and 13 items in total, 12
				// >= 12, so the next page is loaded while the last cell is still coming into view.
				int visibleItemIndex = firstVisibleItem + visibleItemCount;
				if (visibleItemIndex >= totalItemCount - 1 && adapter.isLoadMore()) {
					adapter.updateDataset();
				}
			}
		});

	} // END


	/**
	 * The holder is stored as the cell's tag so that recycled cells skip findViewById; only
	 * collection_image is filled in.
	 */
	class CollectionHolder {

		public ImageView avatar;
		public ImageView collection_image;
		public TextView collection_name;

	}

	/**
	 * Represents a list of collection items on the display
	 */
	public class CollectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private final ArrayList<Collection> collections = new ArrayList<Collection>();
		private final Context context;
		private LayoutInflater inflater;

		// Display
		private boolean is_request;
		/**
		 * page starts at -1 so the first updateDataset asks for page 0, and page_count stays 0
		 * until the first response sets it.
		 */
		private Integer page = -1;
		private Integer page_size = 50;
		private Integer page_count = 0;

		public CollectionListAdapter(Context context) {

			super();

			this.context = context;
			this.inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			// update first dataset
			updateDataset();

		}

		public boolean isLoadMore() {

			// For example, after page 0 returns page_count 3, 0 < 3 and no request is pending, so
			// this gives true; while a request is in flight it always gives false.
			return page < page_count && !is_request;
		}

		public void updateDataset() {

			page += 1;
			// Set before the request goes out so that further scroll events don't start a second
			// one. It is cleared once onSuccess or onFailure runs.
			is_request = true;

			// The handler runs later; page has already been raised, and the callbacks either keep
			// that value or undo it.
			SabApiClient.collections(username, page, page_size, new JsonHttpResponseHandler() {

				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					JSONArray items;

					try {

						// page_count is refreshed from every response. A missing key throws
						// JSONException, which drops that page's items but still clears is_request
						// below.
						page_count = response.getInt("page_count");
						items = response.getJSONArray("collections");
						Log.v("SABLOG", items.toString());

						if (items != null) {

							for (int i = 0; i < items.length(); i++) {
								// Each array element wraps the collection fields in a "collection"
								// object.
								JSONObject collection = ((JSONObject) items.get(i)).getJSONObject("collection");
								// BooleanDeserializer is registered for both Boolean and primitive
								// boolean fields; a new Gson is built for each item.
								BooleanDeserializer booleanDeserializer = new BooleanDeserializer();
								Gson gson = new GsonBuilder()
									.registerTypeAdapter(Boolean.class, booleanDeserializer)
									.registerTypeAdapter(Boolean.TYPE, booleanDeserializer)
									.create();
								Collection sabCollection = gson.fromJson(collection.toString(),
										Collection.class);
								collections.add(sabCollection);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// This runs whether or not parsing threw, so paging never stays blocked after
					// a success callback.
					is_request = false; // enable pagination
					notifyDataSetChanged();

				}

				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {

					super.onFailure(statusCode, headers, throwable, errorResponse);
					// The failed page is asked for again on the next scroll.
					page -= 1;
					is_request = false;
				}

				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A failure with a plain-text body is passed to the JSON variant so it gets
					// the same rollback.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			});

		}

		public int getCount() {

			return collections.size();
		}

		public Object getItem(int position) {

			return collections.get(position);
		}

		public long getItemId(int position) {

			// Ids are simply positions in the list.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The new holder is thrown away when a recycled view already carries one in its tag.
			CollectionHolder holder = new CollectionHolder();
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.shop_product, parent, false);

				holder.collection_image = (ImageView) convertView.findViewById(R.id.product_img);
				convertView.setTag(holder);

			}
			else {

				holder = (CollectionHolder) convertView.getTag();

			}
			// ImageLoader loads the 300-size image URL into the cell asynchronously, using the
			// shared collection display options.
			ImageLoader imageLoader = ImageLoader.getInstance();
			Collection collection = collections.get(position);
			
			// Display Image
			imageLoader.displayImage(collection.getImage_300(), holder.collection_image,
					Settings.IMAGE_COLLECTION_OPTIONS);

			return convertView;

		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent ui_intent = new Intent(context, CollectionDetail.class);
			// The extra's key comes from a string resource, and CollectionDetail is expected to
			// read the id under that same key.
			String item_id = getString(R.string.item_id);
			int collection_id = collections.get(position).getId();

			ui_intent.putExtra(item_id, collection_id);
			startActivity(ui_intent);
		}

	}

}
