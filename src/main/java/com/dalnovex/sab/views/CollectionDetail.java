/*
 * Shows the detail screen for one collection. onCreate fetches it by the id in the launching
 * intent and parses the JSON with Gson. Only then does notifySabChanged fill the text, the images
 * and one row per product, and attach the button listeners. The collection field stays null until
 * that fetch succeeds, and the listeners that read it are attached only after it is set. Like,
 * follow, wish list and delete each send one SabApiClient request and update the views or finish
 * the activity from its callback, while comment counts return from the comments screen through
 * onActivityResult.
 */
package com.dalnovex.sab.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.models.Collection;
import com.dalnovex.models.CollectionProduct;
import com.dalnovex.models.Product;
import com.dalnovex.models.Type;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDetail extends BaseDetail
{
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
		}
	};
    private FacebookDialog.PhotoShareDialogBuilder facebookShareDialog;
	private UiLifecycleHelper uiHelper;
    private ImageButton followButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private ImageButton fitButton;
    /**
     * Receives one inflated product_list_item row per displayed product; rows are added in
     * notifySabChanged.
     */
    protected LinearLayout productList;

	/**
	 * Request code passed to startActivityForResult in comment() and checked in onActivityResult;
	 * both places must use this same field for the comment count to update.
	 */
	private int COMMENT_REQUEST = 0;
    /**
     * Null until the get_collection request succeeds and parses; every method below except
     * onCreate and onActivityResult's guard path assumes it is set.
     */
    private Collection collection;

    /**
     * Only starts the asynchronous fetch and returns; nothing that depends on the collection is
     * filled here, because the data arrives later in the success callback.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        facebookShareDialog = new FacebookDialog.PhotoShareDialogBuilder(this);

		Intent intent = getIntent();
		String tag_collection_id = getString(R.string.item_id);
		// Falls back to -1 when the extra is absent, and the request is still sent with that id.
		int collectionId = intent.getIntExtra(tag_collection_id, -1);

		productList = (LinearLayout) findViewById(R.id.otherList);

        // The progress indicator is closed on every path of the handler below: after parsing
        // succeeds, after a JSONException, and in all three onFailure overloads.
        showProgress();
		SabApiClient.get_collection(collectionId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try
				{
                    // getJSONObject throws JSONException when the "collection" key is missing; the
                    // catch below then leaves collection null and skips notifySabChanged.
                    JSONObject collection_json= response.getJSONObject("collection");

                    // The same deserializer is registered for the boxed Boolean and the primitive
                    // boolean type, so fields of either kind are parsed by it rather than by
                    // Gson's default.
                    BooleanDeserializer boolDeserializer = new BooleanDeserializer();
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Boolean.class, boolDeserializer)
                            .registerTypeAdapter(Boolean.TYPE, boolDeserializer)
                            .create();

                    collection = gson.fromJson(collection_json.toString(), Collection.class);
                    // Runs only after collection has been assigned, which is the precondition of
                    // notifySabChanged.
                    notifySabChanged();
                }
				catch (JSONException e)
				{
					e.printStackTrace();
				}

                closeProgress();
			}

			// The three onFailure overloads cover the error body arriving as a JSON object, a JSON
			// array or plain text; each closes the progress indicator, or it would stay up after a
			// failed load.
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                closeProgress();
			}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                closeProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                closeProgress();
            }
        });

        setScreenName("Collection Details");
	}

    /**
     * Chooses the request from the current local like state: a liked collection gets
     * unlike_collection, otherwise like_collection. The unlike path clears the icon right away,
     * before any response, while the like path selects the icon only once the server answers "OK".
     */
    private void like() {
        final ImageView imageView = (ImageView) btnLike.findViewById(R.id.imageFavorite);
        if(collection.getIs_like()) {
            // Remove the like from the collection
            SabApiClient.unlike_collection(collection.getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    Log.v("SABLOG", response.toString());
                    // optString yields an empty string when "result" is missing, so the comparison
                    // cannot throw and any answer other than "OK" leaves the state and count
                    // unchanged.
                    String result = response.optString("result");
                    if (result.equals("OK")) {
                        // Rechecks the state inside the callback so the count is lowered only if
                        // the collection is still marked liked; for example a count of 5 becomes 4
                        // once.
                        if (collection.getIs_like()) {
                            // Currently the collection is liked
                            collection.setIs_like(false);
                            collection.setLike_count(collection.getLike_count() - 1);
                            favoriteCount.setText(collection.getLike_count().toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    // Only a plain-text body equal to "Unauthorized" triggers OnUnauthorizedError;
                    // a JSON error body is passed to the superclass and otherwise ignored.
                    if ("Unauthorized".equals(responseString)) {
                        OnUnauthorizedError();
                    }
                }
            });
            imageView.setSelected(false);
        } else {
            // Add like to the collection
            SabApiClient.like_collection(collection.getId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    String result = response.optString("result");
                    if (result.equals("OK")) {
                        // Same recheck as the unlike path: only a still-unliked collection is
                        // marked, so a count of 5 becomes 6.
                        if (!collection.getIs_like()) {
                            // Currently the collection is not liked
                            collection.setIs_like(true);
                            imageView.setSelected(true);
                            collection.setLike_count(collection.getLike_count() + 1);
                            favoriteCount.setText(collection.getLike_count().toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    if ("Unauthorized".equals(responseString)) {
                        OnUnauthorizedError();
                    }
                }
            });
        }
    }

    /**
     * The username is captured in a final local so the success callback can name it in the toast.
     * With no failure override, a failed follow leaves the button visible.
     */
    private void follow() {
        final String username = collection.getUsername();
        SabApiClient.follow(username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // followButton is assigned only in notifySabChanged, in the same branch that wires
                // this method, so it is set whenever this callback runs.
                followButton.setVisibility(View.GONE);
                Toast.makeText(context, "You Follow " + username, Toast.LENGTH_LONG).show();
            }
        });
    }

	/**
	 * Requires collection to be non-null. It fills the header views, attaches every button
	 * listener and appends the product rows, in that order.
	 */
	private void notifySabChanged()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageLoader imageLoader = ImageLoader.getInstance();

		nameTextView.setText(collection.getCollection_name());

		btnLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                like();
            }
		});

		btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                comment();
            }
		});

		// The icon is only ever set to selected here, never cleared, so an unliked collection
		// keeps whatever state the layout gives it.
		if(collection.getIs_like())
		{
			ImageView imageView = (ImageView) btnLike.findViewById(R.id.imageFavorite);
			imageView.setSelected(true);
		}

		btnWishList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                wishList();
			}
		});

		favoriteCount.setText(collection.getLike_count().toString());
		commentCount.setText(collection.getComment_count().toString());

        shareButton = (ImageButton) findViewById(R.id.btnShare);
        shareButton.setVisibility(View.VISIBLE);

        // Anonymous listeners below need the activity itself, since inside them "this" refers to
        // the listener.
        final CollectionDetail detail = this;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Loads the 300x300 variant of the collection image and builds the share only once
                // the bitmap is ready, so nothing happens if loading never completes.
                Settings.IMAGE_LOADER.loadImage(collection.getImage_300(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Stores the bitmap in the device media store, titled with the collection
                        // name and described with the username, and uses the returned content URI
                        // string as the attachment.
                        String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage, collection.getCollection_name(), collection.getUsername());
                        Uri screenshotUri = Uri.parse(pathofBmp);
                        Intent shareIntent = new Intent();

                        InputStream ins_body = detail.getResources().openRawResource(R.raw.collection);
                        InputStream ins_item = detail.getResources().openRawResource(R.raw.item);

                        // Both raw templates are read on every share tap; item is a format string
                        // for one product and body for the whole message.
                        String body = UIUtils.convertStreamToString(ins_body);
                        String item = UIUtils.convertStreamToString(ins_item);

                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");

                        String items = "";
                        // Appends one formatted item line, with link then name, per product that
                        // Settings.isProduct accepts; two accepted products give two concatenated
                        // item strings.
                        for (CollectionProduct prod : collection.getProducts())
                        {
                            Product product = prod.getProduct();
                            if (Settings.isProduct(product))
                                items += String.format(item, product.getProduct_link(), product.getProduct_name());
                        }

                        // Records the share with the server before the chooser opens; this runs
                        // whether or not the user finishes sharing.
                        SabApiClient.collection_view(collection.getId(), Settings.COLLECTION_VIEW_SHARED_ON_ANDROID);
                        // The body template receives five arguments in this order: id, name,
                        // username, the concatenated items, and the id again; Html.fromHtml turns
                        // the result into styled text.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(body, collection.getId(), collection.getCollection_name(), collection.getUsername(), items, collection.getId())));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        startActivity(Intent.createChooser(shareIntent, "Share Item On:"));
                    }
                });
            }
        });

        fitButton = (ImageButton) findViewById(R.id.btnFit);
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the loaded Collection object itself as the "collection" extra, so the
                // fitting room screen gets these products directly.
                Intent intent = new Intent(detail, FittingRoomFragmentActivity.class);
                intent.putExtra("collection", collection);
                startActivity(intent);
                // Zero resource ids turn off the activity transition animation.
                overridePendingTransition(0, 0);
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.btnDelete);
		// The delete button is shown and wired only when a user is logged in and owns this
		// collection; otherwise it keeps the layout's own visibility and no listener.
		if (Settings.isLogin() && collection.isOwn()) {
			deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String collectionName = collection.getCollection_name();
                    // Any tap on an item in the dialog list calls deleteCollection, whatever its
                    // position.
                    Dialog dialog = UIUtils.getDeleteCollectionDialog(detail, collectionName, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            deleteCollection();
                        }
                    });

                    dialog.show();
                }
            });
        }

        // The follow button appears only for a logged-in user who does not already follow;
        // follow() hides it again after success.
        if (Settings.isLogin() && !collection.getIs_follow()) {
            followButton = (ImageButton) findViewById(R.id.btnFollow);
            followButton.setVisibility(View.VISIBLE);

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    follow();
                }
            });
        }

		// The header shows the full image URL, while the share action uses the 300x300 variant;
		// tapping it opens ImageDetail with that same URL.
		imageLoader.displayImage(collection.getImage(), itemImage, Settings.IMAGE_COLLECTION_OPTIONS);
		itemImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent imageIntent = new Intent(detail, ImageDetail.class);
				imageIntent.putExtra("image", collection.getImage());
				startActivity(imageIntent);
			}
		});

		for (CollectionProduct prod : collection.getProducts())
		{
			final Product product = prod.getProduct();
			// Products whose label is "Internal", in any letter case, get no row, though wishList
			// still sends their ids.
			if (!product.getLabel_name().equalsIgnoreCase("Internal"))
			{
				// Inflated with attachToRoot false so the parent's layout parameters apply without
				// attaching; the row is attached once by addView below.
				View view = inflater.inflate(R.layout.product_list_item, productList, false);

				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent ui_intent = new Intent(detail, ProductDetail.class);
						String item_id_tag = getString(R.string.item_id);

						// product is a final per-iteration local, so each row's listener opens its
						// own product, not the last one in the loop.
						int product_id = product.getId();
						ui_intent.putExtra(item_id_tag, product_id);
						startActivity(ui_intent);
					}
				});

				TextView name = (TextView) view.findViewById(R.id.name);
                name.setTypeface(FONT_CAVIAR_DREAMS);

                TextView label = (TextView) view.findViewById(R.id.productLabel);
				TextView currency = (TextView) view.findViewById(R.id.productCurrency);
				TextView price = (TextView) view.findViewById(R.id.productPrice);
				ImageView image = (ImageView) view.findViewById(R.id.image);
                ImageButton bag = (ImageButton) view.findViewById(R.id.bagButton);
                bag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Records a product view from the collections screen, then opens the
                        // product link in a browser.
                        SabApiClient.product_view(product.getId(), Settings.PRODUCT_VIEW_COLLECTIONS);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getProduct_link()));
                        startActivity(browserIntent);
                    }
                });

				name.setText(product.getProduct_name());
                label.setText(product.getLabel_name());
				currency.setText(product.getCurrency());
				price.setText(product.getPrice().toString());
				imageLoader.displayImage(product.getImage().getUrl_300(), image, Settings.IMAGE_COLLECTION_OPTIONS);

				// Rows are only appended, never cleared, so each call of this method adds a full
				// set of product rows.
				productList.addView(view);
			}
		}
	}

	/**
	 * Shows progress and sends the delete. On success it returns RESULT_OK with "update" set to
	 * true and finishes. On any failure it only closes progress and stays on this screen.
	 */
	private void deleteCollection()
	{
		// Kept as a final local so the anonymous handler can finish this activity.
		final Activity activity = this;
        showProgress();
		JsonHttpResponseHandler deleteResponseHandler = new JsonHttpResponseHandler() {
			@Override public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
                closeProgress();

				Bundle bundle = new Bundle();
				// The flag is stored as a Serializable Boolean, so a caller reading it must use
				// the same key, "update".
				bundle.putSerializable("update", true);

				Intent returnIntent = new Intent();
				returnIntent.putExtras(bundle);

				setResult(Activity.RESULT_OK, returnIntent);
				activity.finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				closeProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				closeProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				closeProgress();
			}
		};

		SabApiClient.delete_collection(collection, deleteResponseHandler);
	}
	
    /**
     * Collects every product id in the collection, including those with an "Internal" label that
     * have no row, and sends them in one add_wishlist request. Success marks the wish-list icon
     * selected; with no failure override, a failed request changes nothing.
     */
    private void wishList()
	{
		final ImageView imageView = (ImageView) btnWishList.findViewById(R.id.imageWishlist);

		List<Integer> ids = new ArrayList<Integer>();
		for (CollectionProduct prod : collection.getProducts())
		{
            Product product = prod.getProduct();
			ids.add(product.getId());
		}

		SabApiClient.add_wishlist(ids, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				imageView.setSelected(true);
				Log.v("SABLOG", response.toString());
			}
		});
	}
    
    /**
     * Opens the comments screen with this collection's id and the SAB_COLLECTION type, and waits
     * for a result so onActivityResult can update the comment count.
     */
    private void comment()
    {
    	String item_id = getString(R.string.item_id);
    	String item_type = getString(R.string.item_type);
    	int collection_id = collection.getId();

		Intent ui_intent = new Intent(this, Comments.class);
		ui_intent.putExtra(item_id, collection_id);
		ui_intent.putExtra(item_type, Type.SAB_COLLECTION);
		startActivityForResult(ui_intent, COMMENT_REQUEST);
	}

    /**
     * Acts only on COMMENT_REQUEST results with RESULT_OK; any other request code or result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == COMMENT_REQUEST && resultCode == RESULT_OK)
        {
        	// The "comment" extra is the number of new comments, defaulting to 0 when absent.
        	Integer comment_increment = data.getIntExtra("comment", 0);

        	// Only a positive increment is added: a count of 3 with an increment of 2 becomes 5,
        	// and zero or negative values leave the count and label as they were.
        	if (comment_increment > 0)
        	{
	        	collection.setComment_count(collection.getComment_count() + comment_increment);
	        	commentCount.setText(collection.getComment_count().toString());
        	}
        }
    }
}
