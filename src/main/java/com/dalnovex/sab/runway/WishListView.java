/*
 * Shows the wishlist as a paged, multi-column grid of products fetched from the API. The
 * constructor builds the list with an inner adapter that also handles clicks, and the first
 * onDisplayView attaches a scroll listener that asks the adapter for more pages. requestNextPage
 * calls SabApiClient.wishlist with the current page, and responseHandler parses each product into
 * the adapter's list. getAmazingView draws those products, a click opens the product detail
 * screen, and update() resets the adapter.
 */
package com.dalnovex.sab.runway;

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
import com.dalnovex.models.Product;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseFrameLayout;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.EndlessScrollListener;
import com.dalnovex.sab.views.ProductDetail;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListView extends BaseFrameLayout implements SwitcherInterface {

    MultiColumnListView lvMain;
    Context context;
    private boolean flagFirstShow = true;
    private final WishlistListAdapter adapter;
    /**
     * True until the first onDisplayView call, which uses it to attach the scroll listener a
     * single time.
     */
    private boolean start = true;

    public WishListView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same runway_fragment layout as FriendsView, attached to this FrameLayout so the list is
        // found in it.
        final View layout = inflater.inflate(R.layout.runway_fragment, this, true);
        lvMain = (MultiColumnListView) layout.findViewById(R.id.ListFragmentView);
        adapter = new WishlistListAdapter(context);
        adapter.setProgressView(R.layout.progress);
        lvMain.setOnItemClickListener(adapter);
        lvMain.setAdapter(adapter);
    }

    @Override
    public void update() {
        // Reached from the activity's onActivityResult when this is the page on screen.
        adapter.reset();
    }

    @Override
    public void onDisplayView() {
        if (start) {
            start = !start;
            // Attached on the first display only; each onLoadMore logs the page and total count,
            // then asks the adapter for the next page.
            lvMain.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    Log.v("SABLOG", String.format("%d %d", page, totalItemsCount));
                    adapter.loadNextPage();
                }
            });
        }
    }

    public class WishlistListAdapter extends EndlessScrollAdapter implements PLA_AdapterView.OnItemClickListener  {
        public WishlistListAdapter(Context context) {
            super(context);
        }

        @Override
        public void requestNextPage() {
            // Shows progress and marks a request in flight; each callback of responseHandler
            // closes the progress view and clears request.
            showProgress();
            request = true;
            // currentPage advances only in onSuccess, so after a failure the same page is
            // requested again.
            SabApiClient.wishlist(currentPage, pageSize, responseHandler);
        }

        @Override
        public View getAmazingView(int position, View view, ViewGroup parent) {

            ProductHolder holder = new ProductHolder();

            // A recycled row is reused only when it carries a holder tag; otherwise a collection
            // row is inflated and its views are looked up once.
            if (view != null && view.getTag() != null) {
                holder = (ProductHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.collection, parent, false);
                // Product rows reuse the collection layout: the brand goes into the
                // collection_name view and the product name into the username view.
                holder.brand = (TextView) view.findViewById(R.id.collection_name);
                holder.product_name = (TextView) view.findViewById(R.id.username);
                holder.likeCount = (TextView) view.findViewById(R.id.likesCount);
                holder.image = (ImageView) view.findViewById(R.id.collection_image);
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                view.setTag(holder);
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            Product product =  (Product) getItem(position);
            if (product != null) {
                holder.product_name.setText(product.getProduct_name());
                holder.brand.setText(product.getLabel_name());
                holder.likeCount.setText(getLikeText(product.getLike_count()));
                // The product image always uses its 300 URL, whatever Settings.isDensityHd()
                // returns.
                imageLoader.displayImage(product.getImage().getUrl_300(), holder.image, Settings.IMAGE_COLLECTION_OPTIONS);
            }
            return view;
        }

        /**
         * 0 gives an empty string, 1 gives "1 Like", and any other value, such as 4, gives "4
         * Likes".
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
            // The intent is built before the null check; when getItem gives null nothing is
            // started.
            Intent ui_intent = new Intent(context, ProductDetail.class);
            Product product =  (Product) getItem(position);
            if (product != null) {
                int item_id = product.getId();
                ui_intent.putExtra(context.getString(R.string.item_id), item_id);
                context.startActivity(ui_intent);
            }
        }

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
                request = false;
                // Only a plain-text failure body equal to "Unauthorized" reaches the unauthorized
                // listener.
                if (responseString.equals("Unauthorized")) {
                    unauthorizedListener.OnUnauthorizedError();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                request = false;
                try {
                    pageCount = response.getInt("page_count");
                    // The list comes from "products"; a reply without it throws JSONException,
                    // which still advances currentPage in the catch block.
                    JSONArray items = response.getJSONArray("products");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = (JSONObject) items.get(i);
                            // A new Gson with BooleanDeserializer for both Boolean and boolean is
                            // built for every item.
                            BooleanDeserializer deserializer = new BooleanDeserializer();
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Boolean.class, deserializer)
                                    .registerTypeAdapter(boolean.class, deserializer)
                                    .create();
                            // Items may be wrapped as an object holding "product" or be the
                            // product object itself; both forms give the same Product.
                            JSONObject jsonObject = item.has("product") ? item.getJSONObject("product") : item;
                            Product product = gson.fromJson( jsonObject.toString(), Product.class );
                            add(product);
                        }
                    }
                    // currentPage moves on once per successful reply, even when the products array
                    // is empty.
                    currentPage++;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Items parsed before the error stay, so that page is not fetched again.
                    currentPage++;
                }
                // Reached on both the parsed and the failed-parse path, so the progress view
                // closes either way.
                closeProgress();
            }
        };

    }
    /**
     * Views of one product row, kept in the row's tag so they are looked up only when the row is
     * first inflated.
     */
    static class ProductHolder {
        public TextView brand;
        public TextView product_name;
        public TextView likeCount;
        public ImageView image;
        public ImageView avatar;
    }

}
