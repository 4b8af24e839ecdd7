/*
 * Shows a paged list of the users someone follows, and can switch to a user search that pages the
 * same way. The activity wires a ListView to the inner adapter, which both supplies the rows and
 * handles taps on them. Scrolling near the end calls updateDataset, which fetches the next page of
 * 50 from SabApiClient, appends the JSON user objects and refreshes the list. The search box and
 * the show and cancel handlers change the adapter's mode, and each change clears the list and the
 * paging state. Returning from a profile opened from a row reloads the list from the first page.
 */
package com.dalnovex.sab.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFollowings extends BaseActivity {

	/**
	 * Request code for the profile opened from a row; onActivityResult reloads on any return,
	 * whatever the code.
	 */
	private static final int SHOW_USER_REQUEST = 30;
	private String username;
	private FollowersListAdapter adapter;
	private ViewSwitcher searchSwitcher;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null; the title then stays at i_follow, and the null is still passed to
		// SabApiClient.followings.
		username = getIntent().getStringExtra("username");
		setContentView(R.layout.profile_follow);
		
		searchSwitcher = ((ViewSwitcher) findViewById(R.id.searchSwitcher));
        ListView list = (ListView) findViewById(R.id.list);
        TextView title = (TextView) findViewById(R.id.name);
        title.setText(getString(R.string.i_follow));
        if (username != null) {
        	String text = String.format(getString(R.string.user_follow), username);
        	title.setText(text);
        }
        title.setTypeface(FONT_CAVIAR_DREAMS);
        adapter = new FollowersListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);

        // Load the next page when the end of the list is reached
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 40 and visibleItemCount 9 give 49; with totalItemCount
				// 50, 49 >= 49, so the next page is asked for once the second-last row shows.
				// isLoadMore keeps this from firing while a request is in flight or once page has
				// reached page_count.
				int visibleItemIndex = firstVisibleItem + visibleItemCount;
				if(visibleItemIndex >= totalItemCount-1 && adapter.isLoadMore()) {
					adapter.updateDataset();
				}
			}
        });
        final EditText edit_txt = (EditText) findViewById(R.id.searchText);
        edit_txt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one Enter press searches once rather than on both
				// down and up; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                switch (keyCode) {
	                    case KeyEvent.KEYCODE_DPAD_CENTER:
	                    case KeyEvent.KEYCODE_ENTER: {
	                    	String text = edit_txt.getText().toString();
	                    	adapter.search(text);
	                        return true;
	                    }
	                    default:
	                        break;
	                }
	            }
	            return false;
			}
		});
	}
	
	/**
	 * Click handler. setMode empties the list before the search panel (child 1 of the switcher)
	 * appears, so followings don't linger under the search field.
	 */
	public void showSearchView(View view) {
		adapter.setMode(UserMode.SEARCH);
		final EditText searchText = (EditText) findViewById(R.id.searchText);
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
        		SabApplication.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
		searchSwitcher.setDisplayedChild(1);
	}
	/**
	 * Reverses showSearchView. setMode itself starts no request, so the list stays empty until
	 * updateDataset is called again.
	 */
	public void cancelSearchView(View view) {
		adapter.setMode(UserMode.FOLLOWERS);
		EditText edit_txt = (EditText) findViewById(R.id.searchText);
		edit_txt.setText("");
		InputMethodManager imm = (InputMethodManager)
				SabApplication.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_txt.getWindowToken(), 0);
		searchSwitcher.setDisplayedChild(0);
	}
	/**
	 * Any return, whatever the request or result code, restarts the list from the first page in
	 * the current mode.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		adapter.reset();
	}
	
	private static enum UserMode { SEARCH, FOLLOWERS }
	public class FollowersListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final Context 					context;
		private LayoutInflater 					inflater;
		private final ArrayList<JSONObject> 	users = new ArrayList<JSONObject>();
		/**
		 * Index of the last page requested; -1 before any request, so the first updateDataset asks
		 * for page 0.
		 */
		private Integer 						page = -1;
		private Integer 						page_size = 50;
		/**
		 * Taken from the last successful reply; 0 until then, which keeps isLoadMore false before
		 * the first reply.
		 */
		private Integer							page_count = 0;
		private UserMode						mode = UserMode.FOLLOWERS;
		private String							search_username = "";
		
		private boolean is_request;
		
		public FollowersListAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			updateDataset();
		}
		
		public boolean isLoadMore() {
			// Example: with page_count 3, scrolling keeps requesting until page reaches 3, then
			// stops.
			return (page < page_count && !is_request); 
		}
		
		public void updateDataset() {
			// The page is advanced before the request; onFailure steps it back.
			page++;
			// Set before the request so scroll events arriving meanwhile don't request the same
			// page again. onSuccess, onFailure and setMode clear it.
			is_request = true;
			JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject results) {

					try {
						// Replaced on every reply. If a reply is malformed, the JSONException
						// stops adding items, but is_request is still cleared and the list
						// refreshed below.
						page_count = results.getInt("page_count");
						JSONArray items = results.getJSONArray("users");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = (JSONObject) items.get(i);
							users.add(item);
						}
						Log.v("SABLOG", items.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					is_request = false;
					notifyDataSetChanged();
				}

				@Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// The failed page is asked for again on the next scroll.
					page--;
					is_request = false;
				}

				@Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			};
			switch (mode) {
			case SEARCH:
				if (!search_username.isEmpty()) {
					SabApiClient.user_search(search_username, page, page_size, jsonHttpResponseHandler);
				}
				break;
			case FOLLOWERS:
				SabApiClient.followings(username, page, page_size, jsonHttpResponseHandler);
				break;
			default:
				break;
			}
		}
		
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on each call but replaced by the tagged one when a recycled
			// view comes in, so only newly inflated rows look up their child views.
			FollowHolder holder=new FollowHolder();
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.follow_item, parent, false);
				holder.avatar=(ImageView) convertView.findViewById(R.id.imageView);
				holder.name =(TextView) convertView.findViewById(R.id.editText);
				holder.name.setTypeface(FONT_ROBOTOSLAB_THIN);
				convertView.setTag(holder);
			} else {
				holder = (FollowHolder) convertView.getTag();
			}
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			try {
				holder.name.setText(users.get(position).getString("username"));
				imageLoader.displayImage(users.get(position).getString("avatar"), holder.avatar, Settings.IMAGE_USER_OPTIONS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Shadows the activity's username. The profile opens for a result so that
				// returning triggers reset.
				String username = users.get(position).getString("username");
				Intent ui_intent = new Intent(this.context, ProfileActivity.class);
				ui_intent.putExtra("username", username);
				startActivityForResult(ui_intent, SHOW_USER_REQUEST);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Restarts paging for the new term; the mode stays whatever showSearchView set.
		 */
		public void search(String username) {
			search_username = username;
			page = -1;
			page_count = 0;
			users.clear();
			updateDataset();
		}
		
		/**
		 * Resets paging and clears is_request, so isLoadMore depends only on the new mode's state;
		 * no data is fetched here.
		 */
		public void setMode(UserMode mode) {
			page = -1;
			page_count = 0;
			is_request = false;
			this.mode = mode;
			search_username = "";
			users.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Like search, but keeps the mode and the term and restores the page size to 50.
		 */
		public void reset() {
			page = -1;
			page_size = 50;
			page_count = 0;
			users.clear();
			updateDataset();
		}
		
	}
	
	/**
	 * Row views cached as the row's tag, so getView looks up the children once per inflated row.
	 */
	class FollowHolder {
		public TextView name;
		public ImageView avatar;
	}
}
