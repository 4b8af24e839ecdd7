/*
 * Lists collections from SabApiClient.collections in a multi-column view that fetches the next
 * page as the user scrolls. The constructor inflates the layout and registers an inner adapter as
 * the list adapter and the click handler. The first onDisplayView call attaches the scroll
 * listener that calls loadNextPage, and update asks the adapter to reset. The adapter's
 * requestNextPage asks for currentPage, and responseHandler turns each page's collections array
 * into Collection models, appends them and advances the page. A plain-text Unauthorized failure is
 * passed on to unauthorizedListener.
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
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.EndlessScrollListener;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsView extends BaseFrameLayout implements SwitcherInterface {
    private boolean flagFirstShow = true;
    Context context;
    MultiColumnListView lvMain;
    private final CollectionListAdapter adapter;
    private boolean start = true;

    public CollectionsView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = mInflater.inflate(R.layout.runway_fragment, this, true);
        lvMain = (MultiColumnListView) result.findViewById(R.id.ListFragmentView);
        adapter = new CollectionListAdapter(context);

        adapter.setProgressView(R.layout.progress);

        lvMain.setOnItemClickListener(adapter);

        lvMain.setAdapter(adapter);
    }

    @Override
    public void onDisplayView() {

        // start is flipped on the first call, so the scroll listener is attached only once,
        // however often the view is displayed.
        if (start) {
            start = !start;
            lvMain.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The listener's page and count are ignored; the adapter tracks its own
                    // currentPage.
                    adapter.loadNextPage();
                }
            });
        }
    }

    @Override
    public void update() {
        adapter.reset();
    }

    public class CollectionListAdapter extends EndlessScrollAdapter implements PLA_AdapterView.OnItemClickListener {
        public CollectionListAdapter(Context context) {
            super(context);
        }

        @Override
        public void requestNextPage() {
            // Progress is shown and request is marked as in flight before the API call; one of
            // responseHandler's callbacks clears it again.
            showProgress();
            request = true;
            SabApiClient.collections(null, currentPage, pageSize, responseHandler);
        }

        /**
         * Shared by every page request. Both failure overloads clear request and hide the progress
         * view without advancing currentPage, so the next request repeats the same page.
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
                // Only this plain-text overload checks the body. A response string exactly equal
                // to Unauthorized is reported to unauthorizedListener after the cleanup above.
                if ("Unauthorized".equals(responseString))
                    unauthorizedListener.OnUnauthorizedError();
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                request = false;
                try {
                    // pageCount is read from page_count, and the page's entries sit under
                    // collections, each wrapping its fields in a collection object. A missing key
                    // or a wrong type throws JSONException, which the catch below handles.
                    pageCount = response.getInt("page_count");
                    JSONArray items = response.getJSONArray("collections");
                    Log.v("SABLOG", items.toString());
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject collection = ((JSONObject) items.get(i)).getJSONObject("collection");
                            // Registering the deserializer for both Boolean and boolean sends
                            // every boolean field of Collection through BooleanDeserializer.
                            BooleanDeserializer deserializer = new BooleanDeserializer();
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Boolean.class, deserializer)
                                    .registerTypeAdapter(boolean.class, deserializer).create();

                            Collection item = gson.fromJson(collection.toString(), Collection.class);
                            add(item);
                        }
                        // currentPage advances from n to n+1 once per parsed page, inside the null
                        // check.
                        currentPage++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Earlier items from the page remain, so that page is not requested again.
                    currentPage++;
                }
                // The list is redrawn and the progress view hidden whether parsing finished or was
                // caught.
                notifyDataSetChanged();
                closeProgress();
            }
        };

        /**
         * Returns "" for 0, "1 Like" for 1 and "7 Likes" for 7. likeCount is unboxed by the
         * comparisons, so it must not be null.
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
            // A recycled row with a tag reuses its stored holder. Otherwise the row is inflated
            // fresh, its children are looked up once, and the holder is stored in the tag.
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
                String avatar_url = collection.getAvatar();

                holder.collection_name.setText(collection.getCollection_name());
                holder.user_name.setText(collection.getUsername());
                holder.likeCount.setText(getLikeText(collection.getLike_count()));
                // The avatar is requested only when its URL is non-null and non-empty.
                if (avatar_url != null && avatar_url.length() > 0)
                    imageLoader.displayImage(avatar_url, holder.avatar, Settings.IMAGE_USER_OPTIONS);
                // High-density screens get the full image; others get the variant from
                // getImage_300.
                if (Settings.isDensityHd())
                    imgUrl = collection.getImage();
                else
                    imgUrl = collection.getImage_300();
                imageLoader.displayImage(imgUrl, holder.collection_image, Settings.IMAGE_COLLECTION_OPTIONS);
            }
            return convertView;
        }

        @Override
        public void onItemClick(PLA_AdapterView<?> parent, final View view, int position, long id) {

            // The context must be an Activity for the cast below. COLLECTION_DETAIL_REQUEST
            // returns to its onActivityResult.
            Intent ui_intent = new Intent(context, CollectionDetail.class);

            String item_id = context.getString(R.string.item_id);

            // A null item at the tapped position starts nothing; otherwise the collection id
            // travels under the R.string.item_id key.
            Collection collection = (Collection) this.getItem(position);
            if (collection != null) {

                int collection_id = collection.getId();
                ui_intent.putExtra(item_id, collection_id);

                ((Activity) context).startActivityForResult(ui_intent, Settings.COLLECTION_DETAIL_REQUEST);
            }

        }


    }

    /**
     * Holds the five child views of one collection row so that rebinding a recycled row needs no
     * lookups.
     */
    static class CollectionHolder {
        public TextView collection_name;
        public TextView user_name;
        public TextView likeCount;
        public ImageView collection_image;
        public ImageView avatar;
    }


}
