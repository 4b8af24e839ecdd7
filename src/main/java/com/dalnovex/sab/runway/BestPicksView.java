/*
 * Shows top-ranked collections from SabApiClient.getTop in a multi-column list that loads page
 * after page as the user scrolls. The constructor inflates the layout and wires an inner adapter
 * as both the list adapter and the click handler. onDisplayView attaches a scroll listener whose
 * onLoadMore calls loadNextPage, and update calls reset on the adapter. The adapter's
 * requestNextPage asks for currentPage, and the shared responseHandler parses each page into
 * Collection models, appends them, advances currentPage and hides the progress view. Tapping a row
 * opens the collection detail, and tapping its avatar opens the owner's profile.
 */
package com.dalnovex.sab.runway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.models.Collection;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFrameLayout;
import com.dalnovex.sab.R;
import com.dalnovex.sab.profile.ProfileActivity;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.EndlessScrollListener;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BestPicksView extends BaseFrameLayout implements SwitcherInterface {
    MultiColumnListView lvMain;
    private final BestPicksAdapter adapter;
    private boolean start = true;

    public BestPicksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = mInflater.inflate(R.layout.runway_fragment, this, true);
        adapter = new BestPicksAdapter(context);
        // This layout is what showProgress displays while a page request is running.
        adapter.setProgressView(R.layout.progress);
        lvMain = (MultiColumnListView) result.findViewById(R.id.ListFragmentView);
        lvMain.setOnItemClickListener(adapter);
        lvMain.setAdapter(adapter);
    }

    @Override
    public void onDisplayView() {
        if (start) {
            // onLoadMore receives the listener's page and item counts, which are only logged; the
            // adapter keeps its own position in currentPage.
            lvMain.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    Log.v("SABLOG", String.format("%d %d", page, totalItemsCount));
                    adapter.loadNextPage();
                }
            });
        }
    }

    @Override
    public void update() {
        adapter.reset();
    }

    public class BestPicksAdapter extends EndlessScrollAdapter implements PLA_AdapterView.OnItemClickListener {
        public BestPicksAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(PLA_AdapterView<?> parent, final View view, int position, long id) {
            // The detail screen gets the collection id under the R.string.item_id key and is
            // started for result with COLLECTION_DETAIL_REQUEST, so the context must be an
            // Activity for the cast. A position whose item is null opens nothing.
            Intent ui_intent = new Intent(context, CollectionDetail.class);

            String item_id = context.getString(R.string.item_id);

            Collection collection = (Collection) this.getItem(position);
            if (collection != null) {

                int collection_id = collection.getId();
                ui_intent.putExtra(item_id, collection_id);

                ((Activity) context).startActivityForResult(ui_intent, Settings.COLLECTION_DETAIL_REQUEST);
            }
        }

        /**
         * One handler serves every page request. Both failure overloads clear request and hide the
         * progress view but leave currentPage unchanged, so the next requestNextPage asks for the
         * same page again.
         */
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                request = false;
                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                request = false;
                closeProgress();
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                // request is cleared before parsing, so it is already false if a JSONException is
                // caught.
                request = false;
                try {
                    // pageCount is refreshed from page_count on each response. The entries must be
                    // a JSON array under items, each wrapping its fields in a collection object;
                    // otherwise a JSONException jumps to the catch.
                    pageCount = response.getInt("page_count");
                    JSONArray items = response.getJSONArray("items");

                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject collection = ((JSONObject) items.get(i)).getJSONObject("collection");
                            // BooleanDeserializer is registered for both the boxed and the
                            // primitive boolean type, so every boolean field of Collection is read
                            // through it.
                            BooleanDeserializer deserializer = new BooleanDeserializer();
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Boolean.class, deserializer)
                                    .registerTypeAdapter(boolean.class, deserializer).create();

                            Collection item = gson.fromJson(collection.toString(), Collection.class);
                            add(item);
                        }
                    }
                    // currentPage moves from n to n+1 once per parsed page, so the next request
                    // fetches the following page.
                    currentPage++;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Items added before the failure stay in the list, so that page is not asked
                    // for again.
                    currentPage++;
                }
                // The list is redrawn and the progress view hidden on both the parsed path and the
                // caught path.
                notifyDataSetChanged();
                closeProgress();
            }
        };

        @Override
        public void requestNextPage() {
            // Progress is shown and request is set before the call. request stays true until one
            // of responseHandler's callbacks clears it.
            showProgress();
            request = true;
            SabApiClient.getTop(currentPage, pageSize, responseHandler);
        }

        public void showUser(String username) {
            Intent ui_intent = new Intent(context, ProfileActivity.class);
            ui_intent.putExtra("username", username);
            context.startActivity(ui_intent);
        }

        /**
         * Returns empty text for zero likes and the singular form for one: 0 gives "", 1 gives "1
         * Like", 7 gives "7 Likes". The comparisons unbox likeCount, so it must not be null.
         */
        private String getLikeText(Integer likeCount) {
            if (likeCount == 0)
                return "";
            if (likeCount == 1)
                return likeCount.toString() + " Like";
            return likeCount.toString() + " Likes";
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its CollectionHolder in its tag. A row with no view or no tag
            // is inflated fresh and gets the new holder, so findViewById runs only once per
            // inflated row.
            CollectionHolder holder = new CollectionHolder();
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.collection, parent, false);
                holder.collection_name = (TextView) convertView.findViewById(R.id.collection_name);
                holder.user_name = (TextView) convertView.findViewById(R.id.username);
                holder.likeCount = (TextView) convertView.findViewById(R.id.likesCount);
                holder.collection_image = (ImageView) convertView.findViewById(R.id.collection_image);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            } else {
                holder = (CollectionHolder) convertView.getTag();
            }
            String imgUrl;
            ImageLoader imageLoader = ImageLoader.getInstance();
            Collection collection = (Collection) this.getItem(position);
            if (collection != null) {
                final String username = collection.getUsername();
                String avatar_url = collection.getAvatar();
                holder.collection_name.setText(collection.getCollection_name());
                holder.user_name.setText(collection.getUsername());
                holder.likeCount.setText(getLikeText(collection.getLike_count()));
                // The listener is set on every bind, so a recycled row opens the profile of the
                // collection it now shows, held in the final username.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUser(username);
                    }
                });
                imageLoader.displayImage(avatar_url, holder.avatar, Settings.IMAGE_USER_OPTIONS);

                // High-density screens load the full image; other screens load the smaller variant
                // from getImage_300.
                if (Settings.isDensityHd())
                    imgUrl = collection.getImage();
                else
                    imgUrl = collection.getImage_300();

                imageLoader.displayImage(imgUrl, holder.collection_image, Settings.IMAGE_COLLECTION_OPTIONS);

            }
            return convertView;
        }
    }

    /**
     * Holds the five child views of one collection row, so binding a recycled row skips
     * findViewById.
     */
    static class CollectionHolder {
        public TextView collection_name;
        public TextView user_name;
        public TextView likeCount;
        public ImageView collection_image;
        public ImageView avatar;
    }
}
