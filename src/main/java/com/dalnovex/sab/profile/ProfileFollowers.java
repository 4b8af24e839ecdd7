/*
 * Lists the followers of a user, loading pages of raw user JSON from SabApiClient.followers as the
 * list scrolls. The adapter sends the first request from its constructor. The scroll listener asks
 * for more whenever the last rows come into view and isLoadMore allows it, and page, page_count
 * and is_request coordinate those calls with the asynchronous callbacks. Each row shows a
 * follower's username and avatar. Tapping a row opens ProfileActivity for that follower, and that
 * activity reads the same "username" extra this screen reads.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFollowers extends BaseActivity {

    private FollowersListAdapter adapter;
    /**
     * username is read in onCreate before the adapter is created, because the constructor's first
     * request passes it to followers.
     */
    String username;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_followers);

        // Username
        username = getIntent().getStringExtra("username");

        // Following List
        ListView list = (ListView) findViewById(R.id.list);

        // Headline title
        TextView title = (TextView) findViewById(R.id.name);
        // This is the default headline; it is replaced by the user-specific format string when a
        // username was passed.
        title.setText(this.getString(R.string.who_is_following_me));

        if (username != null) {
            String text = String.format(this.getString(R.string.who_following_user), username);
            title.setText(text);
        }
        title.setTypeface(FONT_CAVIAR_DREAMS);

        adapter = new FollowersListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The condition becomes true once the last visible row is at or beyond the
                // second-to-last item. For example, rows 30 to 49 visible out of 50 gives 50 >=
                // 49.
                int visibleItemIndex = firstVisibleItem + visibleItemCount;
                if (visibleItemIndex >= totalItemCount - 1 && adapter.isLoadMore()) {
                    adapter.updateDataset();
                }
            }
        });


    }// END onCreate

    // Store images and text
    class FollowHolder {

        public ImageView avatar;
        public TextView name;


    }


    /**
     * Represents a list of followers on the display
     */
    public class FollowersListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Each entry is the raw user JSONObject, and getView and onItemClick read its fields by
         * key.
         */
        private final ArrayList<JSONObject> sabFollowers = new ArrayList<JSONObject>();
        private final Context context;
        private LayoutInflater inflater;

        // Display
        private boolean is_request;
        /**
         * page starts at -1 so the first call asks for page 0, and page_count stays 0 until a
         * response arrives.
         */
        private Integer page = -1;
        private Integer page_size = 50;
        private Integer page_count = 0;

        public FollowersListAdapter(Context context) {

            super();

            this.context = context;
            this.inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            // update first dataset
            updateDataset();

        }

        public boolean isLoadMore() {

            // It is true only when the last requested page number is below the server's page_count
            // and no request is pending.
            return page < page_count && !is_request;
        }

        public void updateDataset() {

            page += 1;
            // Set before the request goes out so that scroll events don't start a second one. It
            // is cleared once onSuccess or onFailure runs.
            is_request = true;

            SabApiClient.followers(username, page, page_size, new JsonHttpResponseHandler() {

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    JSONArray items;
                    JSONObject item;

                    try {
                        // A missing "page_count" or "users" key throws JSONException, so nothing
                        // from this page is added, but is_request is still cleared below.
                        page_count = response.getInt("page_count");
                        items = response.getJSONArray("users");

                        for (int i = 0; i < items.length(); i++) {
                            // Unlike the collections response, each user object sits directly in
                            // the array with no wrapper.
                            item = (JSONObject) items.get(i);
                            sabFollowers.add(item);
                        }

                        Log.v("SABLOG", items.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This runs after the try block whether or not parsing failed, so a later
                    // scroll can request more.
                    is_request = false; // enable pagination
                    notifyDataSetChanged();

                }

                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The failed page is asked for again on the next scroll.
                    page -= 1;
                    is_request = false;
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a non-JSON body goes through the JSON overload so that page
                    // and is_request are restored in one place.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });

        }

        @Override
        public int getCount() {

            return sabFollowers.size();

        }

        @Override
        public Object getItem(int position) {

            return sabFollowers.get(position);

        }

        @Override
        public long getItemId(int position) {

            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FollowHolder holder = new FollowHolder();

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.follow_item, parent, false);

                holder.avatar = (ImageView) convertView.findViewById(R.id.imageView);
                holder.name = (TextView) convertView.findViewById(R.id.editText);
                // The typeface is set once at inflation, and recycled rows keep it.
                holder.name.setTypeface(FONT_ROBOTOSLAB_THIN);
                convertView.setTag(holder);

            } else {

                holder = (FollowHolder) convertView.getTag();

            }

            ImageLoader imageLoader = ImageLoader.getInstance();

            try {
                // Name
                holder.name.setText(sabFollowers.get(position).getString("username"));

                // Display Avatar
                imageLoader.displayImage(sabFollowers.get(position).getString("avatar"),
                        holder.avatar, Settings.IMAGE_USER_OPTIONS);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                // The tapped follower's username is passed under "username", the key
                // ProfileActivity reads for its headline and profile.
                String username = sabFollowers.get(position).getString("username");
                Intent ui_intent = new Intent(context, ProfileActivity.class);
                ui_intent.putExtra("username", username);
                startActivity(ui_intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } // End onItemClick


    }// End class Adapter


}// End Class
