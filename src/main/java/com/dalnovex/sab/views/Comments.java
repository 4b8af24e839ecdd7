/*
 * Shows a paged list of comments for one product or collection and lets the user post a new one.
 * onCreate reads the item id and type from the launching Intent, then builds CommentsAdapter,
 * whose constructor requests page 0 at once; the list's scroll listener asks the adapter for later
 * pages as the end of the list comes into view. Each page comes back through SabApiClient as JSON,
 * is mapped into Comment objects with Gson and appended to the adapter's list. A successful post
 * reloads the list from page 0 and bumps a counter that close hands back to the caller as a result
 * extra.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.models.Comment;
import com.dalnovex.models.Type;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends Activity {

    /**
     * Counts comments posted successfully while this screen is open; close returns it to the
     * caller under the "comment" extra.
     */
    private int COMMENT_INCREMENT = 0;
    private CommentsAdapter adapter;

    /**
     * Set from the Intent in onCreate, defaulting to -1 when the extra is absent; both itemId and
     * type must be set before the adapter is built, since its constructor picks the endpoint and
     * sends the first request.
     */
    private int itemId;
    private Type type;

    private Typeface FONT_CAVIAR_DREAMS;

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    class CommentHolder {
        public TextView comment;
        public TextView username;
        public TextView date;
        public ImageView avatar;
    }

    /**
     * Adapter that fetches its own data, page by page, for the outer activity's item and type.
     */
    public class CommentsAdapter extends BaseAdapter {
        private final ArrayList<Comment> comments = new ArrayList<Comment>();
        private final Context context;
        private final int itemId;

        /**
         * page is the last page requested, -1 before the first; page_size 21 is sent with every
         * request, page_count is taken from each successful response, and is_request is true while
         * a request is in flight.
         */
        private Integer page = -1;
        private Integer page_size = 21;
        private Integer page_count = 0;
        private boolean is_request;
        private LayoutInflater inflater;

        public CommentsAdapter(Context context, int itemId) {
            this.context = context;
            this.itemId = itemId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            updateDataset();
        }

        /**
         * True when more pages remain and nothing is in flight. With page_count 2: after page 1
         * arrives, page is 1 < 2, so one more request goes out for page 2; once it returns, page
         * equals page_count and loading stops.
         */
        public boolean isLoadMore() {
            return page < page_count && !is_request ;
        }

        /**
         * Advances page before sending, so the request carries the new number; is_request stays
         * true until a response handler clears it, which keeps the scroll listener from sending
         * duplicates. Any type other than SAB_PRODUCT, null included, goes to the collection
         * endpoint.
         */
        private void updateDataset() {
            page++;
            is_request = true;
            if (type == Type.SAB_PRODUCT) {
                updateSabProductComments();
            } else {
                updateSabCollectionComments();
            }
        }

        private void updateSabCollectionComments() {
            SabApiClient.collection_comments(itemId, page, page_size, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // page_count is read before the items; if either key is missing the
                        // JSONException skips the rest, and comments parsed before an error stay
                        // in the list.
                        page_count = response.getInt("page_count");
                        JSONArray items = response.getJSONArray("runway");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                // Each runway entry wraps the comment under a "comment" key, whose
                                // JSON Gson maps onto Comment.
                                JSONObject comment = ((JSONObject) items.get(i)).getJSONObject("comment");
                                Gson gson = new GsonBuilder().create();

                                Comment sabComment = gson.fromJson(comment.toString(), Comment.class);
                                comments.add(sabComment);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared after the catch so paging goes on even when parsing failed;
                    // notifyDataSetChanged then redraws the list with the appended rows.
                    is_request = false;
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The failed page is asked for again on the next scroll.
                    page--;
                    is_request = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // String and non-JSON error bodies are routed to the JSONObject overload, so
                    // both kinds of failure roll back page the same way.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

        /**
         * Request product comments.
         */
        private void updateSabProductComments() {

            // Same flow as the collection request, against the product endpoint.
            SabApiClient.product_comments(itemId, page, page_size, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        page_count = response.getInt("page_count");
                        JSONArray items = response.getJSONArray("runway");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject comment = ((JSONObject) items.get(i)).getJSONObject("comment");
                                Gson gson = new GsonBuilder().create();

                                Comment sabComment = gson.fromJson(comment.toString(), Comment.class);
                                comments.add(sabComment);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    is_request = false;
                    notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // The failed page is asked for again on the next scroll.
                    page--;
                    is_request = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when update clears and refills the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder = new CommentHolder();

            Log.v("SABLOG", "pos: " + position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.comment, parent, false);

                holder.comment = (TextView) convertView.findViewById(R.id.comment);
                holder.username = (TextView) convertView.findViewById(R.id.username);
                holder.date = (TextView) convertView.findViewById(R.id.datetime);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

                convertView.setTag(holder);
            }
            else {
                // A recycled row carries the holder stored when it was inflated.
                holder = (CommentHolder) convertView.getTag();
            }

            Comment sabComment = comments.get(position);
            String comment = sabComment.getComment();
            String username = sabComment.getUsername();
            // The date is shown as relative text built by SabApiClient.timeAgo.
            String datetime = SabApiClient.timeAgo(sabComment.getDate_updated());
            String avatar = sabComment.getAvatar();

            holder.comment.setText(comment);
            holder.username.setText(username);
            holder.date.setText(datetime);

            // An empty avatar URL shows the placeholder, so a recycled row drops the last image.
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(avatar, holder.avatar, Settings.IMAGE_USER_OPTIONS);

            return convertView;
        }

        /**
         * Reloads from scratch: page goes back to -1 so updateDataset requests page 0, and old
         * rows are cleared before the request goes out. Called after a successful post so the new
         * comment shows up.
         */
        public void update() {
            page = -1;
            page_count = 0;
            comments.clear();
            updateDataset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);

        // Font loaded from the app's assets and used only for the title.
        FONT_CAVIAR_DREAMS = Typeface.createFromAsset(getAssets(), "CaviarDreams.ttf");

        TextView name = (TextView) findViewById(R.id.name);
        name.setTypeface(FONT_CAVIAR_DREAMS);
        name.setText("Comments");

        String tag_item_id = getString(R.string.item_id);
        String tag_item_type = getString(R.string.item_type);
        // The extra keys come from string resources, so the launching code must use the same
        // resource strings.
        itemId = getIntent().getIntExtra(tag_item_id, -1);
        type = (Type) getIntent().getSerializableExtra(tag_item_type);

        ListView listComments = (ListView) findViewById(R.id.listCommentsView);

        // Captured for the watcher below, where this would refer to the anonymous TextWatcher.
        final Comments comments = this;
        final EditText message = (EditText) findViewById(R.id.commentMessage);

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only warns; the text is not trimmed, and postComment checks the same five-line
                // limit again before sending.
                if (message.getLineCount() > 5) {
                    UIUtils.showError(comments, "Your message can't be longer then 5 lines");
                }
            }
        });

        // Created only after itemId and type are read, because the constructor sends the first
        // request at once.
        adapter = new CommentsAdapter(this, itemId);
        listComments.setAdapter(adapter);

        listComments.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is reached
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Fires once the last visible row reaches the next-to-last item: first 10, visible
                // 8, total 19 gives 18 >= 18. onScroll runs many times during one scroll, so the
                // in-flight check in isLoadMore is what stops duplicate requests.
                if ((lastInScreen >= totalItemCount - 1) && adapter.isLoadMore()) {
                    adapter.updateDataset();
                }
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; the view is not used. Sends the text to the
     * endpoint matching type and, on success, reloads the list and bumps the post counter.
     */
    public void postComment(View view) {

        EditText editComment = (EditText) findViewById(R.id.commentMessage);
        if (editComment.getLineCount() > 5) {
            UIUtils.showError(this, "Your message can't be longer then 5 lines");
            return;
        }

        if (type == Type.SAB_PRODUCT) {
            SabApiClient.post_product_comment(itemId, editComment.getText().toString(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            adapter.update();
                            COMMENT_INCREMENT++;
                            Log.v("SABLOG", response.toString());
                        }
                    });
        } else {
            SabApiClient.post_collection_comment(itemId, editComment.getText().toString(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            adapter.update();
                            COMMENT_INCREMENT++;
                            Log.v("SABLOG", response.toString());
                        }
                    }
            );
        }
        // The field is cleared and the keyboard hidden right after the request is sent, without
        // waiting for the response.
        editComment.setText("");
        // Looked up through the application context; hiding the keyboard only needs the field's
        // window token.
        InputMethodManager imm = (InputMethodManager)SabApplication.applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    public void close(View view) {
        Intent intent = new Intent();
        // The caller reads the number of successful posts from the "comment" extra, and the result
        // code is always RESULT_OK.
        intent.putExtra("comment", COMMENT_INCREMENT);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through close, so pressing back also returns the post count.
        close(null);
    }
}
