/*
 * A custom LinearLayout for a virtual fitting room: clothing products are shown as layouts on a
 * model figure, either picked in top, bottom and foot scrollers or placed freely in a wild frame,
 * and the outfit can be saved or shared as a collection through SabApiClient. Setup runs once on
 * the first window focus, since Initialize needs measured sizes and child views; products, a
 * starting product or a collection handed in before then decide what it loads. The products map,
 * the collection field and flagIsWild are shared by every handler: edits mark the collection
 * changed, and that flag chooses between update, save-as-new and direct share. Network callbacks
 * replace the collection with the server copy after each save.
 */
package com.dalnovex.sab.fittingroom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalnovex.Settings;
import com.dalnovex.UIUtils;
import com.dalnovex.models.Collection;
import com.dalnovex.models.CollectionProduct;
import com.dalnovex.models.Product;
import com.dalnovex.network.BooleanDeserializer;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.runway.OnUnauthorizedListener;
import com.dalnovex.sab.views.OnCollectionName;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FittingRoomView extends LinearLayout {

	private final Context context;
	/**
	 * Every product currently on screen except backgrounds, keyed by product id in insertion
	 * order; a second add with the same id is ignored by addProduct.
	 */
	private LinkedHashMap<Integer,ProductTuple> products;
	private ProductLayout background;
	private ProductLayout model;
	private View trash;

	private ProductsScroll footScroll;
	private ProductsScroll bottomScroll;
	private ProductsScroll topScroll;
	/**
	 * Holds freely placed products; in wild mode it is the only product container in use.
	 */
	private ProductsWild wildFrame;

	/**
	 * True while in wild mode, where the model and scrollers are hidden and every product lives in
	 * wildFrame.
	 */
	private boolean flagIsWild = false;

	private int width;
	/**
	 * Height of the product area only: the view height minus the controls strip, so a touch at or
	 * below it lies over the controls and counts as a drop on the trash.
	 */
	private int height;
	
	private Product initializeProduct;
	private Collection collection;
	
	public OnUnauthorizedListener unauthorizedListener;

	/**
	 * Name of the chosen model image sent with saves; null means the default model.
	 */
	private String model_type = null;
	
	/**
	 * Lets onWindowFocusChanged run Initialize only on the first gain of focus.
	 */
	private boolean startFlag = true;

	public FittingRoomView(Context context, AttributeSet attrs) {		
		super(context, attrs);
		this.context = context;
		this.products = new LinkedHashMap<Integer, ProductTuple>();
	}

	@Override
	    public void onWindowFocusChanged(boolean hasFocus)
	    {
	        super.onWindowFocusChanged(hasFocus);
	        // The view is laid out by the first focus, so getWidth and getHeight are real sizes;
	        // later focus changes must not rebuild the listeners and reload products.
	        if (hasFocus && startFlag)
	        {
	        	startFlag = !startFlag;
	        	Initialize(getWidth(), getHeight());
	        }
	    }
	
	/**
	 * Returns every tracked product in insertion order, not only the ones selected in the
	 * scrollers; use getShopProducts for what would be saved.
	 */
	public ArrayList<Product> getProducts() {
		ArrayList<Product> selected = new ArrayList<Product>(products.size());
		for (ProductTuple tuple : products.values()) {
			selected.add(tuple.product);
		}
		return selected;
	}
	
	public void stopAutoScroll(){
		topScroll.stopAutoScroll();
	}
	
	public Integer getBackgroundId(){
		return background.getProductId();
	}

	/**
	 * Adds each item (duplicates by id are skipped) and then refreshes the scrollers once, after
	 * all have been added.
	 */
	public void setProducts(List<Product> items){
		for(Product product : items)
			addProduct(product);
		update();
	}

	/**
	 * Maps a model-selector position to a drawable and the model_type sent to the server;
	 * getModelIndex is the inverse, so both must change together when a model is added. Any
	 * position outside 0 to 5 falls back to the default model.
	 */
	private void setModel(int index){
		if (collection != null) {
    		collection.setChanged(true);
    	}
		Bitmap bitmapModel;
		Resources resources = getResources();
		switch(index)
		{
		case 0:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model);
			model_type = null;
			break;
		case 1:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model_02_asian);
			model_type = "model_02_asian.png";
			break;
		case 2:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model_03_blond);
			model_type = "model_03_blond.png";
			break;
		case 3:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model_04_hispanic);
			model_type = "model_04_hispanic.png";
			break;
		case 4:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model_05_brunette);
			model_type = "model_05_brunette.png";
			break;
		case 5:
			bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model_06_dark_skin_brunette);
			model_type = "model_06_dark-skin-brunette.png";
			break;
	    default:
	    	bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model);
	    	model_type = null;
	    	break;
		}
		model.SetProduct(bitmapModel, width, height);
		this.invalidate();
	}

	/**
	 * Needs the child views from the layout to exist and the controls to be measured. The product
	 * area gets the full width and the height left above the controls, e.g. 1000 px tall with a
	 * 150 px controls strip gives height 850.
	 */
	protected void Initialize(int _width, int _height){
		Resources resources = getResources();
		View linearLayoutControls = findViewById(R.id.FittingRoomControls);
		width = _width;
		// The controls row is subtracted so product bitmaps are sized to the area above it; the
		// same value is the trash threshold used by the drag listener.
		height = _height - linearLayoutControls.getMeasuredHeight();
		
		// Initialize Model / Background
		Bitmap bitmapModel = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.model);
		Bitmap bitmapBackground = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.background);

		background = (ProductLayout)findViewById(R.id.Background);
		background.SetType(ProductLayout.ProductType.BACKGROUND);
		background.SetProduct(bitmapBackground, width, height);

		model = (ProductLayout)findViewById(R.id.Model);
		model.SetType(ProductLayout.ProductType.MODEL);
		model.SetProduct(bitmapModel, width, height);

		// Initialize Trash
		trash = (View)findViewById(R.id.Trash);
		trash.setVisibility(View.INVISIBLE);

		// Finding Product Scrolls
		footScroll = (ProductsScroll)findViewById(R.id.FootScroll);
		bottomScroll = (ProductsScroll)findViewById(R.id.BottomScroll);
		topScroll = (ProductsScroll)findViewById(R.id.TopScroll);
		wildFrame = (ProductsWild)findViewById(R.id.WildFrame);
		
		
		final RadioGroup radioModelGroup = (RadioGroup)findViewById(R.id.modelSelector);
		radioModelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		      // checkedId is the RadioButton selected
		    	View rb = group.findViewById(checkedId);
		    	// The position of the checked button among the group's children is the model
		    	// index, so the button order in the layout must match setModel's cases.
		    	int idx = group.indexOfChild(rb);
		    	setModel(idx);

		    }
		});
		
		// Starts with the default model checked; the group's buttons follow the setModel order.
		RadioButton default_model = (RadioButton)radioModelGroup.getChildAt(0);
		default_model.setChecked(true);		
		
		final ImageButton btn_model = (ImageButton)findViewById(R.id.modelButton);
		btn_model.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
	    	public void onClick(View v) {
				// Selected means the model and scrollers are shown; clicking a selected button
				// clears it and calls setWild(true), clicking again reverses it.
				boolean isSelected = btn_model.isSelected();
				btn_model.setSelected(!isSelected);
				setWild(isSelected);
	    	}
		});
		
		// Matches the starting non-wild state; a wild collection clears this again further down.
		btn_model.setSelected(true); // initialize button is selected .
		
		//Save Button
		final ImageButton btn_save = (ImageButton)findViewById(R.id.saveButton);
		
		// Not logged in goes to the unauthorized listener, which must have been set. An own
		// collection that was edited offers update (position 0) or save as new (position 1); an
		// own unchanged one can only be copied under a new name; anything else is saved as new.
		btn_save.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
	    	public void onClick(View v) {
				if(!Settings.isLogin()){
    				unauthorizedListener.OnUnauthorizedError();
    				return;
				}else if(collection != null && collection.isOwn()){
					// existed collection, override or create new
    				if(collection.isChanged()){
            			Dialog updateCollectionDialog = UIUtils.getUpdateCreateCollectionDialog(context, collection!= null ? collection.getCollection_name():null, new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								switch(position){
									case 0: 
										updateCollection(null);
										break;
									case 1:
										saveCollectionName(null);
										break;
								}
							}
            			});
            			updateCollectionDialog.show();
    				}else{
    					Dialog copyCollectionDialog = UIUtils.getCopyCollectionDialog(context, new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								saveCollectionName(null);
							}
            			});
    					copyCollectionDialog.show();
    				}
				}else{
					// new collection, create new 
					saveCollectionName(null);
				}
	    	}
		});
		
		final ImageButton btn_share = (ImageButton)findViewById(R.id.shareButton);
		// Same branching as save, but each save path ends in a share; an own unchanged collection
		// is shared as it is, with no request to the server.
		btn_share.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
	    	public void onClick(View v) {
				if(!Settings.isLogin()){
    				unauthorizedListener.OnUnauthorizedError();
    				return;
				}else if(collection != null && collection.isOwn()){
					// existed collection, override or create new
    				if(collection.isChanged()){
    					// ask user to select whether update current collection or create a new one
            			Dialog updateCollectionDialog = UIUtils.getUpdateCreateCollectionDialog(context, collection==null? null:collection.getCollection_name(), new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								switch(position){
									case 0:
										updateCollectionAndShare();
										break;
									case 1:
										saveCollectionNameAndShare();
										break;
								}
							}
            			});
            			updateCollectionDialog.show();
    				}else{
    					shareCollection();
    				}
				}else{
					// new collection, create new 
					saveCollectionNameAndShare();
				}
	    	}
		});
		
		final ImageButton btn_face_model = (ImageButton)findViewById(R.id.faceButton);
		
		// Toggles the model selector row and counts as an edit of the collection.
		btn_face_model.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
	    	public void onClick(View v) {
				if (collection != null) {
		    		collection.setChanged(true);
		    	}
				boolean buttonSelected = btn_face_model.isSelected();
				btn_face_model.setSelected(!buttonSelected);
				RadioGroup modelSelector = (RadioGroup)findViewById(R.id.modelSelector);
				Drawable drawable = btn_face_model.getDrawable();

				
				if(!buttonSelected){ // on state
					
					// Each colour row adds 255 to its channel and the result is clamped, so red,
					// green and blue all become full while alpha is kept: the icon draws white on
					// the pink background.
					float negative [] = {1.0f, 0f, 0f, 0f, 255f, 
                            0f, 1.0f, 0f, 0f, 255f, 
                            0f, 0f, 1.0f, 0f, 255f, 
                            0f, 0f, 0f, 1.0f, 0f};
					
					ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(negative);
					modelSelector.setVisibility(View.VISIBLE);
					btn_face_model.setBackgroundColor(Color.rgb(255, 102, 120));
					drawable.setColorFilter(colorFilter_Negative);
				}else{
					modelSelector.setVisibility(View.GONE);
					btn_face_model.setBackgroundColor(Color.TRANSPARENT);
					drawable.clearColorFilter();
				}
			}
		});	
		
		
		final ImageButton btn_clear = (ImageButton)findViewById(R.id.clearButton);
		
		// Dropping the collection makes the next save create a new one. setModel(0) runs after
		// that, so it does not mark anything changed. Wild mode is left as it is.
		btn_clear.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
	    	public void onClick(View v) {
				if(collection != null){
					collection = null;
				}
				stopAutoScroll();
				setModel(0);
				// A layout's container is not recorded, so it is removed from all four; removing
				// it from one that does not hold it is relied on to be harmless.
				for (ProductTuple item: products.values()) {
					
					ProductLayout productLayout = item.productView;
					
					topScroll.remove(productLayout);
					bottomScroll.remove(productLayout);
					footScroll.remove(productLayout);
					wildFrame.remove(productLayout);
	    		}
	    		products.clear();
				background.clear();
	    	}
		});	
		
		// A single starting product wins over a starting collection; with neither, default
		// products are fetched from the server.
		if(initializeProduct != null){
			addProduct(initializeProduct);
			update();
		}else if(collection != null){
			// A collection carries its own background and model, so the defaults are cleared first
			// and its model is restored before products are added.
			clearBackground();
			int modelIndex = getModelIndex(collection.getModel_type());
			setModel(modelIndex);	
			// Wild mode is switched on before the products are added so addProduct puts them all
			// into the wild frame.
			if(collection.getIs_wild()){
				setWild(true);
				btn_model.setSelected(false);
			}
			CollectionProduct[] products = collection.getProducts();
			for(int i=0;i<products.length;i++){
				// Each product is marked with the collection's wild flag before it is added.
				products[i].setWild(collection.getIs_wild());
				addProduct(products[i]);
			}
			// Reset last, because setModel and setWild above mark it changed; otherwise an
			// untouched loaded collection would always prompt to update.
			collection.setChanged(false);
			update();
		}else{
			loadDefault();
		}
	}
	
	/**
	 * Inverse of setModel's names, e.g. "model_04_hispanic.png" gives 3; null or an unknown name
	 * gives 0, the default model.
	 */
	private int getModelIndex(String model_type){
		if(model_type != null){
			if(model_type.equals("model_02_asian.png")){
				return  1;
			}else if(model_type.equals("model_03_blond.png")){
				return 2;
			}else if(model_type.equals("model_04_hispanic.png")){
				return 3;
			}else if(model_type.equals("model_05_brunette.png")){
				return 4;
			}else if(model_type.equals("model_06_dark-skin-brunette.png")){
				return 5;
			}
		}
		return 0;
	}
	
	/**
	 * Saves under a new name, then takes the collection_id from the reply, fetches that collection
	 * and shares it. A reply without collection_id still shows the saved toast but shares nothing.
	 */
	private void saveCollectionNameAndShare(){
		JsonHttpResponseHandler responseHandlerAfterSaveAndShare = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Toast.makeText(context, context.getString(R.string.saved),
						Toast.LENGTH_LONG).show();
				if (response.has("collection_id")) {
					try {
						Integer collection_id = response.getInt("collection_id");
						// get collection information
						getCollectionAndShare(collection_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// The server's plain-text "Unauthorized" reply is the only failure passed on to
				// the listener; other failures just run the base handling.
				if ("Unauthorized".equals(responseString)) {
					unauthorizedListener.OnUnauthorizedError();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

		};
		saveCollectionName(responseHandlerAfterSaveAndShare);
	}
	
	/**
	 * Replaces the collection field with the server copy before sharing, since shareCollection
	 * needs its image, name, username, products and id.
	 */
	private void getCollectionAndShare(Integer collection_id){
		SabApiClient.get_collection(collection_id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							JSONObject jsonObject = response.getJSONObject("collection");
	    					Gson gson = new GsonBuilder().create(); 
	    					collection = gson.fromJson(jsonObject.toString(), Collection.class);
	    					shareCollection();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	
	
	/**
	 * Updates the current collection, then fetches it again by its id and shares it; only reached
	 * for an own collection, so collection is not null here.
	 */
	private void updateCollectionAndShare(){

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Toast.makeText(context, context.getString(R.string.saved),
						Toast.LENGTH_LONG).show();
				getCollectionAndShare(collection.getId());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if ("Unauthorized".equals(responseString)) {
					unauthorizedListener.OnUnauthorizedError();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

		};
		updateCollection(responseHandler);
	}
	
	
	
	/**
	 * Saving with nothing selected only shows an error and sends no request. Otherwise a name
	 * dialog, prefilled with the current collection name, calls saveCollection with the given
	 * handler or a default one that reloads the new collection.
	 */
	private void saveCollectionName(JsonHttpResponseHandler _responseHandler)
	{

		List<ProductLayout> list = getCollectionProducts();
		if(list.size() == 0){
			String empty_collection_error = context.getString(R.string.collection_empty_error);
			UIUtils.showError(context, empty_collection_error);
		}
		else{
			
			JsonHttpResponseHandler responseHandler;
			if(_responseHandler != null)
			{
				responseHandler = _responseHandler;
			}
			else
			{
				responseHandler = new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_LONG).show();
						try {
							if (response.has("collection_id")) 
							{
								Integer collection_id = response.getInt("collection_id");
								// get collection information
								getCollection(collection_id);
							}
								
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if("Unauthorized".equals(responseString)){
							unauthorizedListener.OnUnauthorizedError();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

				};
			}
	
			OnCollectionName onCollectionName = new OnCollectionName(){
				@Override
				public void setCollectionName(String name) {
					saveCollection(name, responseHandler);
				}
	    	};
			Dialog collectionNameDialog =  UIUtils.getCollectionInputDialog(context, collection==null? null:collection.getCollection_name(), onCollectionName);
			// Auto-scroll is stopped so the top scroller keeps still while the dialog is shown.
			stopAutoScroll();
			collectionNameDialog.show();
		}

	}
	
	/**
	 * Replaces the collection field with the server copy; on a parse failure the old value stays.
	 */
	private void getCollection(Integer collection_id){
		SabApiClient.get_collection(collection_id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							JSONObject jsonObject = response.getJSONObject("collection");
	    					Gson gson = new GsonBuilder().create(); 
	    					collection = gson.fromJson(jsonObject.toString(), Collection.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Loads the collection image, stores it in the media store to get a content URI for the share
	 * intent, and fills the message text from two raw templates. A failed insert shows an error
	 * and shares nothing.
	 */
	private void shareCollection(){

		Settings.IMAGE_LOADER.loadImage(collection.getImage(), 
				new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Store the image in the media store so it can be attached to the share intent
				String pathofBmp=MediaStore.Images.Media.insertImage(
						context.getContentResolver(), loadedImage, collection.getCollection_name(), collection.getUsername());
				if(pathofBmp == null) {
					Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
					return;
				}
				Uri bmpUri = Uri.parse(pathofBmp);
				Intent shareIntent = new Intent();

				// The item template takes a link and a name; the collection template takes id,
				// name, username, the joined items and the id again, in that order.
				InputStream collectionStream = context.getResources().openRawResource(R.raw.collection);
				InputStream itemStream = context.getResources().openRawResource(R.raw.item);
				String collection_share = UIUtils.convertStreamToString(collectionStream);
				String item = UIUtils.convertStreamToString(itemStream);
				
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String items = "";
				for(CollectionProduct collectionProduct : collection.getProducts()){
					Product product = collectionProduct.getProduct();
					// Only products that Settings.isProduct accepts appear as item links in the
					// message.
					if(Settings.isProduct(product))
						items += String.format(item,product.getProduct_link(), product.getProduct_name());
				}

				shareIntent.putExtra(
						Intent.EXTRA_TEXT, Html.fromHtml(String.format(collection_share,collection.getId(),collection.getCollection_name(),collection.getUsername(),items,collection.getId())));
				shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				// The share is recorded with the server as a view before the chooser opens.
				SabApiClient.collection_view(collection.getId(), Settings.COLLECTION_VIEW_SHARED_ON_ANDROID);
				context.startActivity(Intent.createChooser(shareIntent, "Share Item On:")); 
			}

		});
	}
		
		
		
	/**
	 * Sends the current outfit as a new collection: model name, products, wild flag, background
	 * and model layout.
	 */
	private void saveCollection(String name, JsonHttpResponseHandler responseHandler)
	{
		List<ProductLayout> list = getCollectionProducts();
		SabApiClient.add_collection(name, model_type, list, flagIsWild, background, model, responseHandler);
	}
	
	/**
	 * Updates the current collection under its existing name with the current products; a null
	 * handler gets one that reloads the collection on success. Requires collection to be set.
	 */
	private void updateCollection(JsonHttpResponseHandler _responseHandler)
	{
		JsonHttpResponseHandler responseHandler;
		if(_responseHandler != null)
		{
			responseHandler = _responseHandler;
		}
		else
		{
			responseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Toast.makeText(context, context.getString(R.string.saved),
							Toast.LENGTH_LONG).show();
					getCollection(collection.getId());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if("Unauthorized".equals(responseString)){
						unauthorizedListener.OnUnauthorizedError();
					}
				}
			};
		}
		List<ProductLayout> list = getCollectionProducts();
		SabApiClient.update_collection(collection.getId(), collection.getCollection_name(), model_type, list, flagIsWild, background, responseHandler);
	}
	
	/**
	 * In scroll mode takes the selected item of each scroller, in foot, bottom, top order,
	 * followed by every wild-frame product; in wild mode only the wild frame counts. An empty list
	 * means nothing can be saved.
	 */
	private ArrayList<ProductLayout> getCollectionProducts()
	{
		ArrayList<ProductLayout> list = new ArrayList<ProductLayout>();
		if(!flagIsWild)
		{
			ProductLayout top = topScroll.getSelected();
			ProductLayout bottom = bottomScroll.getSelected();
			ProductLayout foot = footScroll.getSelected();
			if(foot != null) list.add(foot);
			if(bottom != null) list.add(bottom);
			if(top != null) list.add(top);
		}
		
		ArrayList<ProductLayout> wild = wildFrame.getProducts();
		list.addAll(wild);
		
		return list;
	}
	
	/**
	 * Same products as would be saved, filtered to those Settings.isProduct accepts.
	 */
	public ArrayList<Product> getShopProducts() {
		ArrayList<Product> list = new ArrayList<Product>();
		for(ProductLayout item : getCollectionProducts())
		{
			Product product = item.getProduct();
			if(Settings.isProduct(product))
				list.add(product);
		}
		return list;
	}
	
	/**
	 * Must be set before the first window focus, since only Initialize reads it.
	 */
	public void setInitializeProduct(Product product){
		initializeProduct = product;
	}
	
	/**
	 * Variant used when restoring a collection: it passes the whole CollectionProduct to
	 * SetProduct and, unlike the Product overload, does not mark the collection changed.
	 */
	public void addProduct(CollectionProduct collectionProduct){		
		Product product = collectionProduct.getProduct();
		int id = product.getId();
		if(!products.containsKey(id)){
			ProductLayout productLayout = new ProductLayout(context);
			Settings.ProductType productType = Settings.getProductType(product);		
			
			// The TOP, BOTTOM and FOOT cases break only outside wild mode; in wild mode each falls
			// through the next checks to WILD, so every clothing product goes into the wild frame
			// as a free layout.
			switch (productType) {
			case TOP:
				if(!flagIsWild){
					productLayout.SetProduct(collectionProduct, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					topScroll.addProduct(productLayout);
					
					break;
				}
			case BOTTOM:
				if(!flagIsWild){
					productLayout.SetProduct(collectionProduct, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					bottomScroll.addProduct(productLayout);
					
					break;
				}
			case FOOT:
				if(!flagIsWild){
					productLayout.SetProduct(collectionProduct, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					footScroll.addProduct(productLayout);
					
					break;
				}
			case WILD:
				// wild mode or wild product: place it freely
				productLayout.SetProduct(collectionProduct, width, height);
				productLayout.SetType(ProductLayout.ProductType.FREE);
				appendDragListener(productLayout);
				wildFrame.addProduct(productLayout);
				
				break;
			case BACKGROUND:
				background.SetProduct(product, width, height);
				break;
			}	
			
			// Backgrounds replace the shared background layout and are not tracked, so adding one
			// twice sets it again.
			if(productType != Settings.ProductType.BACKGROUND)
			{
				ProductTuple tuple = new ProductTuple(product, productLayout);
				products.put(id, tuple);
			}
		}
	}
	
	
	
	/**
	 * Adding any product, even one already shown, marks the collection changed; a product id
	 * already in the map is otherwise ignored.
	 */
	public void addProduct(Product product)
	{
		int id = product.getId();
		
		if (collection != null) {
    		collection.setChanged(true);
    	}
		if(!products.containsKey(id))
		{
			ProductLayout productLayout = new ProductLayout(context);
			Settings.ProductType productType = Settings.getProductType(product);		
			
			switch (productType) {
			case TOP:
				if(!flagIsWild){
					productLayout.SetProduct(product, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					topScroll.addProduct(productLayout);
					
					break;
				}
			case BOTTOM:
				if(!flagIsWild){
					productLayout.SetProduct(product, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					bottomScroll.addProduct(productLayout);
					
					break;
				}
			case FOOT:
				if(!flagIsWild){
					productLayout.SetProduct(product, width, height);
					productLayout.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(productLayout);
					footScroll.addProduct(productLayout);
					
					break;
				}
			case WILD:
				// wild mode or wild product: place it freely
				productLayout.SetProduct(product, width, height);
				productLayout.SetType(ProductLayout.ProductType.FREE);
				appendDragListener(productLayout);
				wildFrame.addProduct(productLayout);
				
				break;
			case BACKGROUND:
				background.SetProduct(product, width, height);
				break;
			}	
			
			if(productType != Settings.ProductType.BACKGROUND)
			{
				ProductTuple tuple = new ProductTuple(product, productLayout);
				products.put(id, tuple);
			}
		}
	}
	
	/**
	 * Dragging shows the trash strip, colours it by whether the touch is at or below height, and
	 * on release removes the product if it was. E.g. with height 850, a release at y 900 removes
	 * the product, one at y 849 keeps it.
	 */
	private void appendDragListener(final ProductLayout productLayout)
	{
		productLayout.appendDragGestureListener(new DragGestureDetector.OnDragGestureListener() {
			@Override
			public void onDragEnd(DragGestureDetector detector) 
			{
				boolean trashFlag = detector.getmLastTouchY() >= height? true:false;
				trash.setVisibility(View.INVISIBLE);
				if(trashFlag)
					removeProduct(productLayout);
			}
			
			@Override
			public boolean onDrag( DragGestureDetector detector) 
			{
		        // Get their drop coordinates 
		        float y = detector.getmLastTouchY();
		        boolean trashFlag = y >= height ? true : false;
		        Log.v("SABLOG", "Y: " + detector.getmLastTouchY());
		        
		        // Change the colour of the trash view depending on whether
		        // the drop position would remove the product
		        Resources resources = getResources();
		        if(trashFlag){
		        	trash.setBackgroundColor(resources.getColor(R.color.trashDrop));
		        }else{
		        	trash.setBackgroundColor(resources.getColor(R.color.trashDrag));
		        }
		        return true;
			}
			
			@Override
			public boolean onDragBegin( DragGestureDetector detector) {
				// Starting a drag counts as an edit even if the product ends where it was.
				if(collection != null) {
					collection.setChanged(true);
				}
				trash.setVisibility(View.VISIBLE);
				
				Log.d("SABLOG", "Trash visible: " + detector.getPosX());
				
				return true;
			}
		});
	}

	/**
	 * Refreshes only the three scrollers; the wild frame is not part of this.
	 */
	public void update(){
		topScroll.updateScrollView();
		bottomScroll.updateScrollView();
		footScroll.updateScrollView();
	}

	/**
	 * Puts every default product into the top scroller whatever its type, then starts auto-scroll
	 * there. A JSON error stops the loop but the scrollers are still refreshed.
	 */
	private void loadDefault() {
		SabApiClient.getDefaultDresses(new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
				try {
					JSONArray items = response.getJSONArray("products");
					if(items != null){
						for(int i=0;i<items.length();i++){	
							BooleanDeserializer deserializer = new BooleanDeserializer();
							// Registers BooleanDeserializer for both Boolean and boolean so the
							// product's flags parse through it.
							Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, deserializer).registerTypeAdapter(boolean.class, deserializer).create();
							
							JSONObject object = items.getJSONObject(i).getJSONObject("product");
							Product product = gson.fromJson(object.toString(), Product.class);
							ProductLayout productLayout = new ProductLayout(context);
							productLayout.SetProduct(product, width, height);
							productLayout.SetType(ProductLayout.ProductType.SCROLL);
							appendDragListener(productLayout);
							topScroll.addProduct(productLayout);
							ProductTuple tuple = new ProductTuple(product, productLayout);
							// Stored without the duplicate check addProduct does, so a repeated id
							// replaces the map entry.
							products.put(product.getId(), tuple);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				update();
				topScroll.startAutoScroll();
			}
    	});
	}

	/**
	 * Turning wild mode on moves only the selected item of each scroller into the wild frame; the
	 * rest stay in the hidden scrollers. Turning it off moves top, bottom and foot products back
	 * to their scrollers and leaves other types in the frame.
	 */
	public void setWild(boolean flag){
		if (collection != null) {
    		collection.setChanged(true);
    	}
		stopAutoScroll();
		this.flagIsWild = flag;
		if(flag)
		{			
			model.setVisibility(View.INVISIBLE);
			topScroll.setVisibility(View.INVISIBLE);
			bottomScroll.setVisibility(View.INVISIBLE);
			footScroll.setVisibility(View.INVISIBLE);

			// Read before any removal, while each scroller still reports its selection.
			ProductLayout top = topScroll.getSelected();
			ProductLayout bottom = bottomScroll.getSelected();
			ProductLayout foot = footScroll.getSelected();


			if(top != null){
				topScroll.remove(top);
				top.SetType(ProductLayout.ProductType.FREE);
				appendDragListener(top);
				wildFrame.addProduct(top);
			}
			if(bottom != null){
				bottomScroll.remove(bottom);
				bottom.SetType(ProductLayout.ProductType.FREE);
				appendDragListener(bottom);
				wildFrame.addProduct(bottom);
			}
			if(foot != null){
				footScroll.remove(foot);
				foot.SetType(ProductLayout.ProductType.FREE);
				appendDragListener(foot);
				wildFrame.addProduct(foot);
			}
		}
		else
		{
			model.setVisibility(View.VISIBLE);
			topScroll.setVisibility(View.VISIBLE);
			bottomScroll.setVisibility(View.VISIBLE);
			footScroll.setVisibility(View.VISIBLE);
			// Removal is deferred until after the loop, so the frame is not changed while its
			// products are being walked.
			List<ProductLayout> delete = new ArrayList<ProductLayout>();
			for(ProductLayout item : wildFrame.getProducts())
			{
				Product product = item.getProduct();
				Settings.ProductType type = Settings.getProductType(product);
				switch(type){
				case TOP:
					item.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(item);
					topScroll.addProduct(item);
					delete.add(item);
					break;
				case BOTTOM:
					item.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(item);
					bottomScroll.addProduct(item);
					delete.add(item);
					break;
				case FOOT:
					item.SetType(ProductLayout.ProductType.SCROLL);
					appendDragListener(item);
					footScroll.addProduct(item);
					delete.add(item);
					break;
				}
			}
			for(ProductLayout item : delete){
				wildFrame.remove(item);
			}
			topScroll.updateScrollView();
			bottomScroll.updateScrollView();
			footScroll.updateScrollView();
		}
	}
	
	/**
	 * Called when a drag ends over the trash; clears the layout from every container and drops its
	 * map entry by product id.
	 */
	private void removeProduct(ProductLayout productLayout)
	{
		if (collection != null) {
    		collection.setChanged(true);
    	}
		topScroll.remove(productLayout);
		bottomScroll.remove(productLayout);
		footScroll.remove(productLayout);
		wildFrame.remove(productLayout);
		products.remove(productLayout.getProductId());
		
	}
	
	/**
	 * Pairs a product with the layout that draws it, as the value of the products map.
	 */
	private class ProductTuple
	{
		Product product;
		ProductLayout productView;
		
		public ProductTuple(Product product, ProductLayout productView)
		{
			this.product = product;
			this.productView = productView;
		}
	}
	
	//Listener
	public void setOnUnauthorizedListener(OnUnauthorizedListener unauthorizedListener){
    	this.unauthorizedListener = unauthorizedListener;
    }

	/**
	 * Must be set before the first window focus to be loaded; a starting product set with
	 * setInitializeProduct takes priority over it.
	 */
	public void setInitializeCollection(Collection initializeCollection) {
		this.collection = initializeCollection;
	}

	/**
	 * Relies on Initialize having run, since topScroll and background are found there.
	 */
	public void clearBackground() {
		stopAutoScroll();
		background.clear();
	}
}
