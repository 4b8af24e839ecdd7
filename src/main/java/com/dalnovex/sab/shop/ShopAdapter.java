/*
 * Feeds the shop grid a page at a time from the SabApiClient call chosen by the current mode, and
 * tracks which products the user has picked for the room. Each show method sets the mode and query
 * values and calls reset; requestNextPage runs updateDataSet, which sends one request at a time,
 * guarded by the request flag, and responseHandler parses each product with Gson, appends it,
 * advances currentPage and switches the empty and progress views. In wish-list and backgrounds
 * mode an action cell comes before the products, so getCount, getAmazingView and itemCheck all
 * allow for the offset of one. Taps toggle products in roomProducts, which getProducts and
 * isClearBackground hand back to the activity.
 */
package com.dalnovex.sab.shop;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.models.Image;
import com.dalnovex.models.Product;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.EndlessScrollAdapter;
import com.dalnovex.sab.views.ProductDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopAdapter extends EndlessScrollAdapter implements AdapterView.OnItemClickListener {
	
	/**
	 * Decides which client call updateDataSet makes; NONE makes none.
	 */
	public ShopMode mode = ShopMode.PRODUCTS;
	/**
	 * backgroundProduct is a background picked on this screen and backgroundProductId is the id
	 * passed in from the fitting room, -1 for none; rows compare against the product when it is
	 * set, otherwise against the id.
	 */
	Product backgroundProduct = null;
	Integer backgroundProductId = -1;
	/**
	 * Category and subcategory arrays serve PRODUCTS and BACKGROUNDS, while m_labels is also sent
	 * for SALE; all three start empty.
	 */
	private Integer[] m_category = {};
	private Integer[] m_subcategory = {};
	private Integer[] m_labels = {};
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Picked products keyed by id; the linked map keeps pick order, and getProducts returns it for
	 * the activity to send back.
	 */
	private LinkedHashMap<Integer, Product> roomProducts = new LinkedHashMap<Integer, Product>();

	/**
	 * Shared by every page request, so its callbacks always clear the request flag and let
	 * updateDataSet send again.
	 */
	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			request = false;
			try {
				progressView.setVisibility(View.GONE);
				// pageCount and currentPage are fields of EndlessScrollAdapter that this handler
				// keeps up to date.
				pageCount = response.getInt("page_count");
				JSONArray items = response.getJSONArray("products");
				if (items != null) {
					// An empty page with labels set means the filter matched nothing; an empty
					// page without labels means no products.
					if (m_labels.length > 0 && items.length() == 0) {
						emptyView.setText(context.getString(R.string.empty_filter));
						emptyView.setVisibility(View.VISIBLE);
					} else if (items.length() == 0) {
						emptyView.setText(context.getString(R.string.no_products));
						emptyView.setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < items.length(); i++) {
						JSONObject product = items.getJSONObject(i).getJSONObject("product");
						// Registers the deserializer for both boxed and primitive booleans, so
						// Product fields of either kind are parsed by it.
						BooleanDeserializer deserializer = new BooleanDeserializer();
						Gson gson = new GsonBuilder()
								.registerTypeAdapter(Boolean.class, deserializer)
								.registerTypeAdapter(boolean.class, deserializer)
								.create();
						Product sabProduct = gson.fromJson(product.toString(), Product.class);
						add(sabProduct);
					}
				}
				// Reached only if parsing did not throw, so after a JSONException currentPage
				// stays put and the next request asks for the same page again.
				currentPage = currentPage + 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyDataSetChanged();
			closeProgress();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// Failure with a text body: clears the request flag so a later scroll can retry.
			super.onFailure(statusCode, headers, responseString, throwable);
			closeProgress();
			request = false;
			progressView.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// Failure with a JSON body does the same and also hides the empty view.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			closeProgress();
			request = false;
			progressView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	};

	private DisplayImageOptions displayImageCollectionOptions;
	private final LayoutInflater inflater;
	private final TextView emptyView;
	private final View progressView;
	private String search;
	
	public enum ShopMode {NONE, WISHLIST, SEARCH, PRODUCTS, BACKGROUNDS, SALE}

	
	public ShopAdapter(Context context, TextView emptyView, View progressView) {
		super(context);
		// Number of products asked for per request.
		pageSize = 21;
		this.emptyView = emptyView;
		this.progressView = progressView;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		displayImageCollectionOptions =  new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ui_base_placeholder_collection)
        .showImageForEmptyUri(R.drawable.ui_base_placeholder_collection)
        .showImageOnFail(R.drawable.ui_base_placeholder_collection)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
	}
	
	/**
	 * Rebuilds the picked map from the list; a duplicate id keeps the later product, and the
	 * redraw makes the checks match.
	 */
	public void setRoomProducts(ArrayList<Product> selected_list)
	{
		this.roomProducts = new LinkedHashMap<Integer, Product>();
		for( Product item: selected_list ) {
			roomProducts.put(item.getId(), item);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * A negative id also forgets a background picked here; a non-negative id leaves
	 * backgroundProduct untouched, and getAmazingView prefers backgroundProduct when both are set.
	 */
	public void setBackgroudProduct(Integer backgroundProductId) {
		if ( backgroundProductId.intValue() < 0 )
			this.backgroundProduct = null;
		this.backgroundProductId = backgroundProductId;
	}

    public void clear() {
    	this.mode = ShopMode.NONE;
    	reset();
    }
	
	public void showWishList( ) {
		this.mode = ShopMode.WISHLIST;
		reset();
	}

	public void showProduct(Integer[] m_category, Integer[] m_subcategory ) {
		this.m_category = m_category;
		this.m_subcategory = m_subcategory;
		this.mode = ShopMode.PRODUCTS;
		reset();
	}

	public void showBackground(Integer[] m_category, Integer[] m_subcategory ) {
		this.m_category = m_category;
		this.m_subcategory = m_subcategory;
		this.mode = ShopMode.BACKGROUNDS;
		reset();
	}

	public void showSale() {
		this.mode = ShopMode.SALE;
		reset();
	}
	
	
	/**
	 * Does nothing while a request is outstanding, so repeated scroll events send no duplicates;
	 * PRODUCTS and BACKGROUNDS share the default branch.
	 */
	public void updateDataSet() {
		if ( (mode != ShopMode.NONE) && request == false ) {
			switch (mode) {
			case SEARCH:
				SabApiClient.search(this.search, this.currentPage, pageSize, responseHandler);
				break;
			case NONE:
				break;
			case WISHLIST:
				SabApiClient.wishlist(this.currentPage, pageSize, responseHandler);
				break;
			case SALE:
				SabApiClient
				.getSaleProducts(currentPage, pageSize,
						m_labels, responseHandler);
				break;
			default:
				SabApiClient
						.getProducts(currentPage, pageSize,
								m_category, m_subcategory, m_labels, responseHandler);
			}
			// The empty message is hidden and progress shown until responseHandler answers and
			// reverses this.
			this.emptyView.setText("");
			this.emptyView.setVisibility(View.GONE);
			this.progressView.setVisibility(View.VISIBLE);
			showProgress();
			notifyDataSetChanged();
			this.request = true;
		}
	}


	@Override
	public void requestNextPage() {
		updateDataSet();
	}

	@Override
	public int getCount() {
		// The wish list's and backgrounds' first cell comes before the products.
		return super.getCount() + ((mode == ShopMode.WISHLIST || mode == ShopMode.BACKGROUNDS) ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the last position is the progress row.
		if (position < getCount() - 1)
			return getAmazingView(position, convertView, parent);
		return super.getView(position, convertView, parent);
	}
	
	static private class ProductHolder {		
		public ImageView product;
		public ImageView check;
		public ImageView sticker;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made each call and replaced by the recycled view's tag when there is
		// one, so only tagged views are reused.
		ProductHolder holder = new ProductHolder();
		
		if ((convertView != null) && (convertView.getTag() != null) ) {
			holder = (ProductHolder) convertView.getTag();
		} else {
            convertView = inflater.inflate(R.layout.shop_product, parent, false);

            holder.product = (ImageView) convertView.findViewById(R.id.product_img);
            holder.check = (ImageView) convertView.findViewById(R.id.product_check);
            holder.sticker = (ImageView) convertView.findViewById(R.id.imageSticker);
            convertView.setTag(holder);
		} 

		// The first cell clears the wish list
		if (mode == ShopMode.WISHLIST) {
			if (position == 0) {
				holder.product.setImageResource(android.R.drawable.ic_menu_delete);
				holder.check.setVisibility(View.INVISIBLE);
				
	            holder.sticker = (ImageView) convertView.findViewById(R.id.imageSticker);
				return convertView;
			}
			// After the action cell, positions shift down by one so the first product is item 0;
			// position 3 in wish-list mode shows item 2.
			position--;
		}
		
		// The first cell removes the background
		if (mode == ShopMode.BACKGROUNDS) {
			if (position == 0) {
				holder.product.setImageResource(android.R.drawable.ic_menu_delete);
				holder.sticker.setImageResource(android.R.color.transparent);
				// The remove cell is checked only when neither a passed-in id nor a background
				// picked here is set.
				if ((backgroundProductId < 0) && (backgroundProduct == null )) {
					holder.check.setVisibility(View.VISIBLE);
				}
				else {
					holder.check.setVisibility(View.INVISIBLE);
				}
				
				return convertView;
			}
			position--;
		}

        
		// If getItem returns null the recycled cell keeps its previous image and check.
		Product product = (Product) getItem(position);
		if (product != null ) {
        
            Image image = product.getImage();
            
            imageLoader.displayImage(image.getUrl_100(), holder.product, displayImageCollectionOptions);
            if (roomProducts.containsKey(product.getId()))
                holder.check.setVisibility(View.VISIBLE);
            else
                holder.check.setVisibility(View.INVISIBLE);
            
            // Draw sticker
            if (product.getSale())
            {
            	holder.sticker.setImageResource(R.drawable.ui_detail_sale);
            } else
            	holder.sticker.setImageResource(android.R.color.transparent);
            
            // Marks the current background even when it is not in roomProducts; when
            // backgroundProduct is set its id is used instead of backgroundProductId.
            if ( backgroundProduct == null ? backgroundProductId.equals(product.getId()) : backgroundProduct.getId().equals(product.getId()) )
            	holder.check.setVisibility(View.VISIBLE);
		}
		return convertView;
	}


	/*
	 * Event Handling 
	 */
	public void itemCheck(View view, int position ) {
	
		// The check view's tag holds the time of that cell's previous tap; taps at 1000 ms and
		// 1250 ms differ by 250, which is within 300, so the product detail opens, and both taps
		// also run the toggle below.
		ImageView check = (ImageView) view.findViewById(R.id.product_check);
		
		// Two taps within 300 ms open the product detail
		Long curtime = Long.valueOf(System.currentTimeMillis());
		Long tagtime = (Long) check.getTag();
		check.setTag(curtime);
		
		if (mode== ShopMode.WISHLIST) {
			if (position == 0) {
				// Asks the server to clear the list, and reloads the wish list only if the
				// response's result is "OK".
				SabApiClient.clear_watchlist(new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if ( response.optString("result").equals("OK") )
							showWishList();
					}
				});
				return;
			}
			position--;
		}
		
		if (mode== ShopMode.BACKGROUNDS) {
			// Remove-background cell: drops a background picked here from the room and sets the id
			// to -1, so isClearBackground becomes true; the redraw moves the checks.
			if (position == 0) {
				check.setVisibility(View.VISIBLE);
				if (backgroundProduct != null ) {
					roomProducts.remove(backgroundProduct.getId());
					backgroundProduct = null;
				}
				backgroundProductId = -1;
				notifyDataSetChanged();
				return;
			}
			position--;
		}
		
		Product product = (Product) getItem(position);
		if (product != null) {
			if (tagtime!=null && curtime - tagtime <= 300l) {
				Intent ui_intent = new Intent(context, ProductDetail.class);
				int item_id = product.getId();
				String tag_id = context.getString(R.string.item_id);
				ui_intent.putExtra(tag_id, item_id);
				context.startActivity(ui_intent);
			}
			
	        // The toggle follows the visible check, not roomProducts. Picking a background
	        // replaces the previously picked one in the room; unchecking it leaves none.
	        if (check.getVisibility() == View.INVISIBLE)
	        {
	        	Settings.ProductType productType = Settings.getProductType(product);
	        	if (productType == Settings.ProductType.BACKGROUND) {
	        		if (backgroundProduct != null)
	        			roomProducts.remove(backgroundProduct.getId());
	        		backgroundProduct = product;
	        		notifyDataSetChanged();
	        	}
	        	check.setVisibility(View.VISIBLE);
	        	roomProducts.put(product.getId(), product);
	        } else {
	        	if (Settings.getProductType(product) == Settings.ProductType.BACKGROUND) {
	        		backgroundProduct = null;
	        		backgroundProductId = -1;
	        		notifyDataSetChanged();
	        	}
	        	roomProducts.remove(product.getId());
	            check.setVisibility(View.INVISIBLE);
	        }
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemCheck(view, position);
	}

	/**
	 * Returns the live map, so later taps change what the caller holds.
	 */
	public HashMap getProducts() {
		return roomProducts ;
	}

	/**
	 * The search text is kept so that later pages repeat the same query.
	 */
	public void showSearch(String search) {
		this.search = search;
		this.mode = ShopMode.SEARCH;
		reset();
	}

	/**
	 * True only when no background was picked here and none was passed in.
	 */
	public Boolean isClearBackground() {
		return backgroundProduct == null && backgroundProductId < 0;
	}

	/**
	 * Copies the labels into an array, so later changes to the caller's list do not alter the
	 * query, then resets.
	 */
	public void filterLabels(ArrayList<Integer> selected_labels) {
		m_labels = new Integer[selected_labels.size()];
		m_labels = selected_labels.toArray(m_labels);
		reset();
	}
}
