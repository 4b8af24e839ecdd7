/*
 * Shows a paged, multi-column timeline of friends' actions on collections and products, fetched
 * from the API. The constructor builds the list and an inner adapter that is both its data source
 * and its click handler, and the first onDisplayView attaches a scroll listener that asks that
 * adapter for more pages. Each page request goes through requestNextPage to
 * SabApiClient.friendsTimeline, and responseHandler turns the JSON reply into FriendAction entries
 * that getAmazingView draws. Clicking an entry opens a collection or product detail screen, and
 * update() resets the adapter after a collection detail reports a change.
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
import com.dalnovex.models.Product;
import com.dalnovex.models.Type;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFrameLayout;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.CollectionDetail;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.EndlessScrollListener;
import com.dalnovex.sab.views.ProductDetail;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwitcherInterface because RunwayFragmentActivity casts each ViewFlipper child to that
 * interface to show, refresh and wire it.
 */
public class FriendsView extends BaseFrameLayout implements SwitcherInterface {

    MultiColumnListView lvMain;
    /**
     * Used to build detail intents and to read the item_id key string; collection clicks also cast
     * it to Activity.
     */
    Context context;
    private boolean flagFirstShow = true;
    private final FriendsListAdapter adapter;
    /**
     * True until the first onDisplayView call, which uses it to attach the scroll listener a
     * single time.
     */
    private boolean start = true;

    public FriendsView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and the returned view is this layout itself, where the list is then found.
        final View layout = inflater.inflate(R.layout.runway_fragment, this, true);
        lvMain = (MultiColumnListView) layout.findViewById(R.id.ListFragmentView);
        adapter = new FriendsListAdapter(context);
        adapter.setProgressView(R.layout.progress);
        // The adapter doubles as the item click listener, so clicks read entries from the same
        // list the rows are drawn from.
        lvMain.setOnItemClickListener(adapter);
        lvMain.setAdapter(adapter);
    }

    @Override
    public void onDisplayView() {
        // Runs only on the first display; selecting this page again later leaves the existing
        // listener in place.
        if (start) {
            start = !start;
            // Every onLoadMore asks the adapter for its next page; the page and totalItemsCount
            // arguments are not used here.
            lvMain.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    adapter.loadNextPage();
                }
            });
        }
    }

    @Override
    public void update() {
        // RunwayFragmentActivity calls this when COLLECTION_DETAIL_REQUEST returns an "update"
        // result. Only collection clicks in this list use that code.
        adapter.reset();
    }

    /**
     * Pages through the friends timeline, turning each reply into FriendAction entries and serving
     * them to the list as rows and click targets.
     */
    public class FriendsListAdapter extends EndlessScrollAdapter implements PLA_AdapterView.OnItemClickListener  {

        public FriendsListAdapter(Context context) {
            super(context);
        }

        @Override
        public void requestNextPage() {
            // Shows progress and marks a request in flight before the asynchronous call; every
            // callback of responseHandler closes the progress view and clears request again.
            showProgress();
            request = true;
            // currentPage is only advanced in onSuccess, so after a failed request the same page
            // is asked for again on the next call.
            SabApiClient.friendsTimeline(currentPage, pageSize, responseHandler);
        }

        @Override
        public View getAmazingView(int position, View view, ViewGroup parent) {

            // A new holder is made on every call but is replaced by the cached one whenever the
            // recycled row carries a tag.
            CollectionHolder holder = new CollectionHolder();

            // A recycled row is reused only when it has a holder tag; otherwise a friends row is
            // inflated and its child views are looked up once and kept in the tag.
            if (view != null && view.getTag() != null) {
                holder = (CollectionHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.friends, parent, false);
                holder.action = (TextView) view.findViewById(R.id.action);
                holder.collection_name = (TextView) view.findViewById(R.id.collection_name);
                holder.user_name = (TextView) view.findViewById(R.id.username);
                holder.author_name = (TextView) view.findViewById(R.id.author);
                holder.likeCount = (TextView) view.findViewById(R.id.likesCount);
                holder.collection_image = (ImageView) view.findViewById(R.id.collection_image);
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.author_avatar = (ImageView) view.findViewById(R.id.author_avatar);
                view.setTag(holder);
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            // When getItem gives null the row is returned untouched, so a recycled row keeps what
            // it showed before.
            FriendAction friendAction = (FriendAction) getItem(position);
            if (friendAction != null) {
                String image_url = "";
                if (friendAction.model_type == Type.SAB_COLLECTION) {
                    holder.collection_name.setText(friendAction.collection.getCollection_name());
                    holder.author_name.setText(friendAction.author_name);
                    // When Settings.isDensityHd() is true the collection's getImage URL is used,
                    // otherwise getImage_300.
                    if (Settings.isDensityHd()) {
                        image_url = friendAction.collection.getImage();
                    } else {
                        image_url = friendAction.collection.getImage_300();
                    }
                } else if (friendAction.model_type == Type.SAB_PRODUCT) {
                    // Products reuse the collection row: the label name goes into the collection
                    // name view and the product name into the author view.
                    holder.collection_name.setText(friendAction.product.getLabel_name());
                    holder.author_name.setText(friendAction.product.getProduct_name());
                    image_url = friendAction.product.getImage().getUrl_300();
                }
                holder.user_name.setText(friendAction.username);

                holder.likeCount.setText(getLikeText(friendAction.like_count));
                holder.action.setText(friendAction.action);

                // The author and actor avatars load with the user image options, the main picture
                // with the collection options.
                imageLoader.displayImage(friendAction.author_avatar, holder.author_avatar, Settings.IMAGE_USER_OPTIONS);
                imageLoader.displayImage(friendAction.avatar, holder.avatar, Settings.IMAGE_USER_OPTIONS);
                imageLoader.displayImage(image_url, holder.collection_image, Settings.IMAGE_COLLECTION_OPTIONS);
            }
            return view;
        }

        /**
         * Picks the wording from the count: 0 gives an empty string, 1 gives "1 Like", and any
         * other value, such as 3, gives "3 Likes".
         */
        private String getLikeText(Integer likeCount) {
            String like_text = "";
            if (likeCount == 0) {
                like_text = "";
            } else if (likeCount == 1) {
                like_text = likeCount.toString() + " Like";
            } else {
                like_text = likeCount.toString() + " Likes";
            }
            return like_text;
        }

        @Override
        public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
            // Entries of neither collection nor product type match no branch below, so clicking
            // them starts nothing.
            FriendAction friendAction =  (FriendAction) getItem(position);
            if (friendAction != null) {
                Intent ui_intent;
                Integer item_id;
                // Only collections open for a result (COLLECTION_DETAIL_REQUEST), so only they
                // can lead to update(). The cast needs context to be an Activity.
                if (friendAction.model_type == Type.SAB_COLLECTION) {
                    ui_intent = new Intent(context, CollectionDetail.class);
                    item_id = friendAction.collection.getId();
                    ui_intent.putExtra(context.getString(R.string.item_id), item_id);
                    ((Activity) context).startActivityForResult(ui_intent, Settings.COLLECTION_DETAIL_REQUEST);
                } else if (friendAction.model_type == Type.SAB_PRODUCT) {
                    ui_intent = new Intent(context, ProductDetail.class);
                    item_id = friendAction.product.getId();
                    ui_intent.putExtra(context.getString(R.string.item_id), item_id);
                    context.startActivity(ui_intent);
                }
            }
        }

        /**
         * One handler serves every page request of this adapter; each callback clears request and
         * closes the progress view.
         */
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                closeProgress();
                request = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                closeProgress();
                // Only a plain-text failure body equal to "Unauthorized" is passed on to the
                // unauthorized listener; JSON failure bodies just end the request.
                if (responseString.equals("Unauthorized")) {
                    unauthorizedListener.OnUnauthorizedError();
                }
                request = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // request is cleared before parsing starts, so a reply that fails to parse still
                // ends the in-flight state.
                request = false;
                try {
                    // page_count from the reply is stored on each successful page; a reply without
                    // it throws and jumps to the catch block.
                    pageCount = response.getInt("page_count");
                    JSONArray items = response.getJSONArray("timeline");
                    Log.v("SABLOG", items.toString());
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = (JSONObject) items.get(i);
                            // Each timeline item carries its payload as a JSON string under
                            // "data", which is parsed into a second JSONObject; a missing or
                            // malformed value throws and stops the rest of the page.
                            String data = item.getString("data");
                            JSONObject dataJson = new JSONObject(data);
                            FriendAction friendAction = new FriendAction();
                            friendAction.data = dataJson;
                            // author is optional, as optJSONObject returns null when it is absent,
                            // while action_by is required and getJSONObject throws without it.
                            JSONObject author = item.optJSONObject("author");
                            if (author != null) {
                                friendAction.author_name = author.getString("username");
                                friendAction.author_avatar = author.getString("avatar_url");
                            }
                            JSONObject action_by = item.getJSONObject("action_by");
                            friendAction.username = action_by.getString("username");
                            friendAction.avatar = action_by.getString("avatar_url");
                            // The checks run in the order LIKE, COMMENT, ADD, so an action
                            // containing both LIKE and ADD reads "liked", and one containing none
                            // of them leaves action null.
                            String action = item.getString("action");
                            if(action.contains("LIKE")) {
                                friendAction.action = "liked";
                            }  else if(action.contains("COMMENT")) {
                                friendAction.action = "commented on";
                            }  else if(action.contains("ADD")) {
                                friendAction.action = "posted";
                            }
                            // The prefix picks the model: an action starting with COLLECTION is
                            // read from data.collection, one starting with PRODUCT from data
                            // itself. Any other prefix leaves model_type null, yet the entry is
                            // still added below and shows no collection or product details.
                            if (action.startsWith("COLLECTION")) {
                                JSONObject jsonObject = dataJson.getJSONObject("collection");
                                BooleanDeserializer deserializer = new BooleanDeserializer();
                                // A Gson with BooleanDeserializer registered for both Boolean and
                                // boolean is built per entry, so every boolean field of the model
                                // goes through that deserializer.
                                Gson gson = new GsonBuilder()
                                        .registerTypeAdapter(Boolean.class, deserializer)
                                        .registerTypeAdapter(boolean.class, deserializer)
                                        .create();
                                Collection collection = gson.fromJson( jsonObject.toString(), Collection.class );
                                friendAction.model_type = Type.SAB_COLLECTION;
                                friendAction.collection = collection;
                                friendAction.like_count = collection.getLike_count();
                                // Without an author object, the collection's own username and
                                // avatar fill the author fields.
                                if (author == null) {
                                    friendAction.author_name = collection.getUsername();
                                    friendAction.author_avatar = collection.getAvatar();
                                }
                            } else if (action.startsWith("PRODUCT")) {
                                BooleanDeserializer deserializer = new BooleanDeserializer();
                                Gson gson = new GsonBuilder()
                                        .registerTypeAdapter(Boolean.class, deserializer)
                                        .registerTypeAdapter(boolean.class, deserializer)
                                        .create();
                                Product product = gson.fromJson(dataJson.toString(), Product.class);
                                friendAction.model_type = Type.SAB_PRODUCT;
                                friendAction.product = product;
                                friendAction.like_count = product.getLike_count();
                            }
                            // Entries are added in the order of the timeline array.
                            add(friendAction);
                        }
                        // Moves to the next page only after the whole array has been read without
                        // error.
                        currentPage++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Entries added before the error stay, so that page is not fetched again.
                    currentPage++;
                }
                // Both the fully parsed path and the failed-parse path reach here, so the list
                // always redraws and the progress view always closes after a successful response.
                notifyDataSetChanged();
                closeProgress();
            }
        };

    }

    /**
     * One timeline entry as built by onSuccess: model_type tells whether collection or product is
     * set, and like_count starts at 0 so entries of neither type show empty like text.
     */
    class FriendAction {
        Type model_type;
        Collection collection;
        Product product;
        String action;
        String username;
        String avatar;
        String author_name;
        String author_avatar;
        Integer like_count = 0;
        JSONObject data;
    }

    /**
     * Views of one friends row, kept in the row's tag so getAmazingView looks them up only when
     * the row is first inflated.
     */
    static class CollectionHolder {
        public TextView action;
        public TextView collection_name;
        public TextView author_name;
        public TextView user_name;
        public TextView likeCount;
        public ImageView collection_image;
        public ImageView avatar;
        public ImageView author_avatar;
    }

}
