/*
 * Shows one product's detail screen. onCreate reads the product id from the launching intent and
 * requests the product over the network; once the JSON arrives it is deserialized into the product
 * field and notifySabChanged fills the views and wires every button. The product field is shared
 * state: the click handlers, like, wishlist, comment and onActivityResult all read or update it,
 * so they rely on that fetch having already succeeded. Liking flips the icon at once but changes
 * the local count only when the server answers "OK". Comment counts grow by the number the
 * Comments activity reports back under COMMENT_REQUEST.
 */
package com.dalnovex.sab.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.models.Image;
import com.dalnovex.models.Product;
import com.dalnovex.models.Type;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;

import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductDetail view for single product
 * The product id is passed as an integer intent extra
 * under the key from R.string.item_id.
 */
public class ProductDetail extends BaseDetail {
    // Integers
    private static final int COMMENT_REQUEST = 134;

    // Objects
    private Product product;

    // Views
    private ImageButton shareButton;
    /**
     * Buy and fit buttons are looked up and wired in notifySabChanged, not in onCreate, because
     * their behaviour depends on the loaded product.
     */
    private ImageButton buyButton;
    private ImageButton fitButton;

    //Linear Layouts
    private LinearLayout productDetails;
    /**
     * productDetails receives the description, details and "Other Images" text views appended at
     * runtime; otherImages receives one ImageView per alternate product image.
     */
    private LinearLayout otherImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get needed parameters
        String tag_product_id = getString(R.string.item_id);
        // When the extra is absent the id falls back to -1, and that value is still passed to both
        // the fetch and the view logger below.
        final int productId = getIntent().getIntExtra(tag_product_id, -1);

        //Set ProductLine to be visible
        LinearLayout productLine = (LinearLayout)findViewById(R.id.productLine);
        productLine.setVisibility(View.VISIBLE);

        //Grab Linear layout and set reference.
        productDetails = (LinearLayout)findViewById(R.id.details);
        // These references are kept in fields because notifySabChanged appends views to them
        // later, from inside the network callback.
        otherImages = (LinearLayout)findViewById(R.id.otherList);

        // Start progress
        showProgress();

        // Get needed product
        SabApiClient.get_product(productId, new JsonHttpResponseHandler() {
            @Override
            public void  onSuccess(int statusCode, Header[] headers, JSONObject response){
                super.onSuccess(statusCode, headers, response);
                BooleanDeserializer deserializer = new BooleanDeserializer();
                // The BooleanDeserializer is registered for both boxed and primitive boolean, so
                // flags such as sale, sold_out and is_like go through it whichever type the
                // Product model declares.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Boolean.class, deserializer)
                        .registerTypeAdapter(boolean.class, deserializer)
                        .create();
                try {
                    JSONObject object;
                    // The payload may wrap the product or be the product itself;
                    // {"product":{"id":7}} and {"id":7} both end up parsing the same inner object.
                    if (response.has("product")) {
                        object = response.getJSONObject("product");
                    } else {
                        object = response;
                    }

                    product = gson.fromJson(object.toString(), Product.class);
                    // Views are populated only after product is assigned; if a JSONException is
                    // thrown, product stays unset and notifySabChanged is skipped.
                    notifySabChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached on both the parsed path and the JSONException path, so the progress
                // indicator is dismissed either way.
                closeProgress();
            }

            @Override
            public void  onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Close the progress even on failure
                closeProgress();
            }
        });

        // Log a view for this product
        SabApiClient.product_view(productId, Settings.PRODUCT_VIEW_PRODUCT_DETAILS);

        // Set the screen name
        setScreenName("Product Details");
    }

    /**
     *
     * Method to notify the sab class of its data.
     *
     * TODO: Handle empty data sets more cleanly.
     *
     */
    private void notifySabChanged(){
        final ImageLoader imageLoader = ImageLoader.getInstance();

        // Sale wins over sold out when both flags are set; the transparent colour clears the
        // sticker when neither applies.
        final ImageView sticker = (ImageView)findViewById(R.id.imageSticker);

        //Logic for sticker
        if (product.getSale()){
            sticker.setImageResource(R.drawable.ui_detail_sale);
        } else if (product.getSold_out()){
            sticker.setImageResource(R.drawable.ui_detail_sold_out);
        } else {
            sticker.setImageResource(android.R.color.transparent);
        }

        // Product name
        nameTextView.setText(product.getProduct_name());

        // Share intent
        shareButton = (ImageButton)findViewById(R.id.btnShare);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 300-size image is loaded asynchronously and the share intent is built only
                // in onLoadingComplete, so nothing is shared until the bitmap is ready.
                Settings.IMAGE_LOADER.loadImage(product.getImage().getUrl_300(), new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // insertImage stores the bitmap in the media store, titled with the
                        // product name and described with the label name, and returns the new
                        // entry's URI as a string so it can be attached as EXTRA_STREAM.
                        String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, product.getProduct_name(), product.getLabel_name());
                        Uri bmpUri = Uri.parse(pathofBmp);
                        Intent shareIntent = new Intent();
                        //Grab Share text from raw
                        InputStream ins_body = context.getResources().openRawResource(R.raw.product);
                        // The raw resource is a format template for the share text, read fresh on
                        // every share.
                        String body = UIUtils.convertStreamToString(ins_body);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");

                        // The template receives four arguments in this order: id, name, label,
                        // then id again, so its placeholders must follow that order and type.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(body, product.getId(), product.getProduct_name(), product.getLabel_name(), product.getId())));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        // The share is logged as a product view before the chooser opens.
                        SabApiClient.product_view(product.getId(), Settings.PRODUCT_VIEW_SHARED_ON_ANDROID);
                        startActivity(Intent.createChooser(shareIntent, "Share Item On:"));
                    }
                });
            }
        });

        // Buy intent
        buyButton = (ImageButton)findViewById(R.id.btnBuy);
        // The button is only ever made visible here, never hidden, so for a sold-out product it
        // keeps the visibility set in the layout.
        if (!product.getSold_out()){
            buyButton.setVisibility(View.VISIBLE);
        }

        final String product_link = product.getProduct_link();
        // The click listener is attached only when URLUtil accepts the link; otherwise the button
        // gets no listener from this code.
        if (URLUtil.isValidUrl(product_link)){
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SabApiClient.product_view(product.getId(), Settings.PRODUCT_VIEW_REDIRECT_FROM_DETAILS);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product_link));
                    startActivity(browserIntent);
                }
            });
        }

        // Fit button
        fitButton = (ImageButton) findViewById(R.id.btnFit);
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent fittingRoom = new Intent(context, FittingRoomFragmentActivity.class);
                // The whole Product object travels as an extra, so the fitting room works on this
                // loaded instance rather than refetching by id.
                fittingRoom.putExtra("product", product);
                startActivity(fittingRoom);
            }
        });


        // btnLike, btnComment, btnWishList, the count views, itemImage, context and nameTextView
        // are not declared in this class and come from BaseDetail.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });


        // Set supplement views
        if (product.getIs_like()) {
            // The heart's selected state starts from the server's is_like; like() later reads this
            // selected state, not the model flag, to decide between liking and unliking.
            ImageView imageView = (ImageView) btnLike.findViewById(R.id.imageFavorite);
            imageView.setSelected(true);
        }

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });

        btnWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishlist();
            }
        });

        if (product.getIs_in_watchlist()) {
            // Same pattern as the like icon: the wishlist icon starts selected when the server
            // reports the product is already in the watchlist.
            ImageView imageView = (ImageView) btnWishList.findViewById(R.id.imageWishlist);
            imageView.setSelected(true);
        }

        // toString is called on the getter results, so the counts are boxed numbers taken directly
        // from the parsed model.
        favoriteCount.setText(product.getLike_count().toString());
        commentCount.setText(product.getComment_count().toString());

        // The main image opens ImageDetail with a single "image" URL extra, while gallery taps
        // below send the "images" array and a "position" instead.
        imageLoader.displayImage(product.getImage().getUrl_300(), itemImage, Settings.IMAGE_COLLECTION_OPTIONS);

        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent imageIntent = new Intent(context, ImageDetail.class);
                imageIntent.putExtra("image", product.getImage().getUrl_300());
                startActivity(imageIntent);
            }
        });
        //TODO: Work on Separating the label, currency and price

        TextView label = (TextView)findViewById(R.id.productLabel);
        TextView currency = (TextView)findViewById(R.id.productCurrency);
        TextView price  = (TextView)findViewById(R.id.productPrice);

        //TODO: Create an Html parser for the description & details to contain hyperlinks
        TextView productDescription = new TextView(this);
        TextView productDetail = new TextView(this);
        TextView other = new TextView(this);
        // The description is passed through Html.fromHtml, so any markup it contains is rendered
        // under a "Description:" heading.
        Spanned description = Html.fromHtml(String.format("<h2>Description: </h2><p>%s</p>", product.getProduct_description()));
        productDescription.setText(description);
        productDetails.addView(productDescription);
        // For a product with id 42 the details paragraph ends with "Product iD: 42".
        Spanned detail = Html.fromHtml(String.format("<h2>Details: </h2><p>%s\n Product iD: %d</p>", product.getProduct_detail(), product.getId()));
        productDetail.setText(detail);
        productDetails.addView(productDetail);

        label.setText(product.getLabel_name());
        currency.setText(product.getCurrency());
        // Label, currency and price are written into three separate views taken from the layout.
        price.setText(product.getPrice().toString());

        Spanned otherString = Html.fromHtml("<h2>Other Images:</h2>");

        other.setText(otherString);
        productDetails.addView(other);

        // One LayoutParams object is shared by every gallery image; adding 20 to the top and
        // bottom margins turns the default of 0 into 20 each, with each image centred.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin += 20;
        params.topMargin += 20;
        params.gravity = Gravity.CENTER;
        final Image[] altImages = product.getImages();
        // With an empty images array the "Other Images" heading is still added but no image views
        // follow.
        for (int i = 0; i < altImages.length; i++) {
            Image image = altImages[i];
            // A final copy of the index is needed inside the anonymous listener; tapping the third
            // image sends position 2.
            final int position = i;
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Gallery taps are logged as an image-gallery view before ImageDetail opens.
                    SabApiClient.product_view(product.getId(), Settings.PRODUCT_VIEW_IMAGE_GALLERY);
                    Intent imageIntent = new Intent(context, ImageDetail.class);
                    imageIntent.putExtra("images", altImages);
                    imageIntent.putExtra("position", position);
                    startActivity(imageIntent);
                }
            });

            otherImages.addView(imageView);
            // The view is added to the layout first, and its image is filled in afterwards by the
            // asynchronous loader.
            imageLoader.displayImage(image.getUrl_300(), imageView, Settings.IMAGE_COLLECTION_OPTIONS);

        }

    }

    /**
     * Wishlisting Button logic
     *
     * TODO: Add animation support
     */
    private void wishlist(){
        // Each tap sends an add request; the icon is marked selected on any success reply,
        // whatever the response body contains, and this method has no branch for removing the
        // item.
        final ImageView imageView = (ImageView) btnWishList.findViewById(R.id.imageWishlist);
        SabApiClient.add_wishlist( product.getId(), new JsonHttpResponseHandler() {
            @Override
            public void  onSuccess(int statusCode, Header[] headers, JSONObject response){
                super.onSuccess(statusCode, headers, response);
                imageView.setSelected(true);
                Log.v("SABLOG", response.toString());
            }
        });
    }

    /**
     * Like Button logic
     *
     * TODO: Add animation support
     */
    private void like(){
        final ImageView imageView = (ImageView) btnLike.findViewById(R.id.imageFavorite);
        // The icon's selected state, not product.getIs_like(), picks the branch, so rapid taps
        // alternate between unlike and like requests.
        if (imageView.isSelected()) {
            SabApiClient.unlike_product(product.getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.v("SABLOG", response.toString());

                    // Only an explicit "OK" result counts; a missing result does not match.
                    if (response.optString("result").equals("OK")) {
                        // If we were previously liked, remove the like
                        if (product.getIs_like()) {
                            product.setIs_like(false);
                            product.setLike_count(product.getLike_count() - 1);
                            favoriteCount.setText(product.getLike_count().toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    // The string-bodied failure overload handles a plain "Unauthorized" reply by
                    // calling OnUnauthorizedError from BaseDetail.
                    if ("Unauthorized".equals(responseString)) {
                        OnUnauthorizedError();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

            });
            // The icon is deselected immediately, before the server replies; the like count
            // changes only in the success callback.
            imageView.setSelected(false);
        } else {
            SabApiClient.like_product(product.getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Mirrors the unlike branch: a product with 5 likes that was not liked goes to
                    // 6 and is marked liked only when the reply is "OK".
                    if (response.optString("result").equals("OK")) {
                        // If we were not previously liked, add the like
                        if (!product.getIs_like()) {
                            product.setIs_like(true);
                            product.setLike_count(product.getLike_count() + 1);
                            favoriteCount.setText(product.getLike_count().toString());
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    if ("Unauthorized".equals(responseString)) {
                        OnUnauthorizedError();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
            // The icon is selected immediately, before the server replies.
            imageView.setSelected(true);
        }
    }


    /**
     * Commenting logic
     * <p/>
     * TODO: Add animation support
     */
    private void comment() {
        // The same string keys this class uses to read its own intent are used to pass the product
        // id and type to Comments.
        String item_id = getString(R.string.item_id);
        String item_type = getString(R.string.item_type);
        int sabProductId = product.getId();

        Intent ui_intent = new Intent(this, Comments.class);
        ui_intent.putExtra(item_id, sabProductId);
        ui_intent.putExtra(item_type, Type.SAB_PRODUCT);
        // The request code lets onActivityResult tell this result apart from any other started
        // activity.
        startActivityForResult(ui_intent, COMMENT_REQUEST);
    }

    /**
     * Handles results of started activities
     *
     *
     * @param requestCode Code to gauge type of result
     * @param resultCode Result outcome of intent
     * @param data Data passed from child.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Check if comment request
        if (requestCode == COMMENT_REQUEST && resultCode == RESULT_OK){
            // Check if things were commented on.
            Integer comment_increment = data.getIntExtra("comment", 0);
            // The child returns how many comments were added under "comment": a count of 3 with an
            // increment of 2 becomes 5, while 0 or an absent extra leaves it unchanged.
            if (comment_increment > 0){
                // Set the new comment count.
                product.setComment_count(product.getComment_count() + comment_increment);
                commentCount.setText(product.getComment_count().toString());
            }
        }
    }
}
