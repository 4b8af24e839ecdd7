/*
 * Shows a paged grid of shop products that the user picks for a fitting room, then hands the picks
 * back. onCreate connects a ShopAdapter to the grid, to endless scrolling, to the search box and
 * to the empty view, and seeds it with the room's products and background id from the launching
 * intent; onNewIntent seeds it again when the activity is brought back. The category buttons, the
 * search switcher and the label filter each tell the adapter what to fetch, and the adapter then
 * resets. appendAndClose sends the adapter's picked products and background state to
 * FittingRoomFragmentActivity, while close and back return there without extras.
 */
package com.dalnovex.sab.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnovex.Settings;
import com.dalnovex.models.Product;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.SabApplication;
import com.dalnovex.sab.fittingroom.FittingRoomFragmentActivity;
import com.dalnovex.sab.views.EndlessScrollListener;

import java.util.ArrayList;

public class ShopActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches to recognise the result coming back from the
	 * label filter screen.
	 */
	private static final int FILTER_REQUEST = 190;
	private ShopAdapter adapter;
	/**
	 * Label ids chosen in the filter screen; this list is sent to FilterLabelActivity and replaced
	 * by the list it returns, and an empty list means no label is selected.
	 */
	private ArrayList<Integer> selected_labels = new ArrayList<Integer>();
	/**
	 * Id of the last button passed to changeShopCategory, kept so cancelSearchView can restore
	 * that category after leaving search; it stays 0 until a button is pressed.
	 */
	private int checkedId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitting_shop);

		Intent intent = getIntent();
		
		setScreenName("Add Product");

		GridView gridList = (GridView) this.findViewById(R.id.shopView);
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		FrameLayout progressView = (FrameLayout) findViewById(R.id.progress);

		adapter = new ShopAdapter(this, emptyView, progressView);
		adapter.setProgressView(R.layout.shop_product_progress);
		
		gridList.setOnItemClickListener(adapter);
		
		// Each time the scroll listener asks for more, the adapter loads its next page; page and
		// total are only logged here.
		gridList.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				Log.v("SABLOG", String.format("%d %d",page, totalItemsCount));
				adapter.loadNextPage();
			}
		});
		emptyView.setTypeface(FONT_CAVIAR_DREAMS);
		// Outside search mode, tapping the empty view drops every label filter so an empty
		// filtered result can be left; in search mode the tap does nothing.
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( adapter.mode != ShopAdapter.ShopMode.SEARCH) {
					selected_labels.clear();
					adapter.filterLabels(selected_labels);
					
					ImageButton filter = (ImageButton)findViewById(R.id.filter);
					// The filter button's selected state shows whether any label filter is active,
					// so after clearing it is always unselected.
					filter.setSelected(selected_labels.size() > 0 );
				}
			}
		});
		gridList.setEmptyView(emptyView);

		// Precondition: the launching intent must carry a "products" list, since setRoomProducts
		// iterates it; a missing background id arrives as -1, which means no background.
		ArrayList<Product> selected = (ArrayList<Product>) intent.getSerializableExtra("products");
		Integer background_id = intent.getIntExtra("background_id", -1);
		// Room products are seeded before setAdapter so the first rows drawn already show their
		// checks.
		adapter.setRoomProducts(selected);
		adapter.setBackgroudProduct(background_id);
		gridList.setAdapter(adapter);

		TextView txt = (TextView) findViewById(R.id.add_item_text);
		txt.setTypeface(FONT_CAVIAR_DREAMS);

        final EditText edit_txt = (EditText) findViewById(R.id.searchText);
		// Enter or D-pad center on key down starts a search with the typed text and consumes the
		// event; other keys and key-up events pass through.
		edit_txt.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            switch (keyCode)
		            {
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            case KeyEvent.KEYCODE_ENTER:
		            	adapter.showSearch(edit_txt.getText().toString());
		                return true;
		            default:
		                break;
		            }
		        }
				return false;
			}
		});
		// Covers soft keyboards that report IME_ACTION_SEARCH instead of sending key events; other
		// editor actions are left unhandled.
		edit_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	adapter.showSearch(edit_txt.getText().toString());
		            handled = true;
		        }
		        return handled;
		    }
		});
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent calls see the new extras rather than those of the first
		// launch.
		setIntent(intent);
		
		ArrayList<Product> selected = (ArrayList<Product>) intent.getSerializableExtra("products");
		Integer background_id = intent.getIntExtra("background_id", -1);

		// Reseeds the adapter so checks reflect the room as it is now, after the user returns from
		// the fitting room.
		adapter.setBackgroudProduct(background_id);
		adapter.setRoomProducts(selected);
	}

	/**
	 * Sends the adapter's map of picked products, keyed by product id, and whether no background
	 * is set; REORDER_TO_FRONT brings an existing fitting room instance forward instead of
	 * stacking a new one.
	 */
	public void appendAndClose(View view) {
		Intent intent = new Intent(SabApplication.applicationContext,
				FittingRoomFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		Bundle extras = new Bundle();
		extras.putSerializable("products", adapter.getProducts());
		extras.putSerializable("clear_background", adapter.isClearBackground());
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Returns to the fitting room without extras, so picks made on this screen are not passed
	 * back.
	 */
	@Override
	public void close(View view) {
		Intent intent = new Intent(SabApplication.applicationContext,
				FittingRoomFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/**
	 * Back behaves like close, which reorders the fitting room to the front instead of finishing
	 * this activity, and it also discards the picks.
	 */
	@Override
	public void onBackPressed() {
		close(null);
	}
	
	/**
	 * Click handler for the category buttons; the clicked view's id chooses the category.
	 */
	public void onProducts(View view) {
		Integer btn_id = view.getId();

		changeShopCategory(btn_id);
	}


	/**
	 * Maps a button id to an adapter query. An id not listed leaves the adapter unchanged but is
	 * still stored in checkedId. Wishlist and sale take no category arrays, and background uses
	 * showBackground so the adapter adds its remove-background cell.
	 */
	private void changeShopCategory(Integer btnId) {
		checkedId = btnId;
		switch (btnId) {
		case R.id.top:
			adapter.showProduct(Settings.TOP_CATEGORY, Settings.TOP_SUBCATEGORY);
			break;
		case R.id.wishlist:
			adapter.showWishList();
			break;
		case R.id.skirts:
			adapter.showProduct(Settings.SKIRT_CATEGORY, Settings.SKIRT_SUBCATEGORY);
			break;
		case R.id.shorts:
			adapter.showProduct(Settings.SHORTS_CATEGORY, Settings.SHORTS_SUBCATEGORY);
			break;
		case R.id.pants:
			adapter.showProduct(Settings.PANTS_CATEGORY, Settings.PANTS_SUBCATEGORY);
			break;
		case R.id.dresses:
			adapter.showProduct(Settings.DRESS_CATEGORY, Settings.DRESS_SUBCATEGORY);
			break;
		case R.id.hat:
			adapter.showProduct(Settings.HAT_CATEGORY, Settings.HAT_SUBCATEGORY);
			break;
		case R.id.accessories:
			adapter.showProduct(Settings.ACCESSORIES_CATEGORY, Settings.ACCESSORIES_SUBCATEGORY);
			break;
		case R.id.bags:
			adapter.showProduct(Settings.BAG_CATEGORY, Settings.BAG_SUBCATEGORY);
			break;
		case R.id.shoes:
			adapter.showProduct(Settings.SHOES_CATEGORY, Settings.SHOES_SUBCATEGORY);
			break;
		case R.id.outwear:
			adapter.showProduct(Settings.OUTWEAR_CATEGORY, Settings.OUTWEAR_SUBCATEGORY);
			break;
		case R.id.sale:
			adapter.showSale();
			break;
			
		case R.id.background:
			adapter.showBackground(Settings.BACKGROUND_CATEGORY, Settings.BACKGROUND_SUBCATEGORY);
			break;
		case R.id.frames:
			adapter.showProduct(Settings.FRAME_CATEGORY, Settings.FRAME_SUBCATEGORY);
			break;
		case R.id.peopleprint:
			adapter.showProduct(Settings.PEOPLE_CATEGORY, Settings.PEOPLE_SUBCATEGORY);
			break;
		case R.id.text:
			adapter.showProduct(Settings.TEXT_CATEGORY, Settings.TEXT_SUBCATEGORY);
			break;
		}
	}

	/**
	 * Switches to the search bar (child 1), focuses it and forces the keyboard open, unchecks
	 * every category and calls adapter.clear(), whose NONE mode fetches nothing until a search is
	 * entered.
	 */
	public void showSearchView(View view) {
		ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.searchSwitcher);
        EditText edit_txt = (EditText) findViewById(R.id.searchText);
		
		InputMethodManager imm = (InputMethodManager) SabApplication.applicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		edit_txt.requestFocus();
		imm.showSoftInput(edit_txt, InputMethodManager.SHOW_FORCED);

		switcher.setDisplayedChild(1);
		
		RadioGroup	menu = (RadioGroup) findViewById(R.id.shopMenu);
		menu.clearCheck();
		adapter.clear();
	}
	
	
	/**
	 * Rechecks and reloads the category that was active before search, hides the keyboard and
	 * switches back to the category bar (child 0).
	 */
	public void cancelSearchView(View view){
		RadioGroup	menu = (RadioGroup) findViewById(R.id.shopMenu);
		menu.check(checkedId);
		changeShopCategory(checkedId);
		EditText edit_txt = (EditText) findViewById(R.id.searchText);
		InputMethodManager imm = (InputMethodManager) SabApplication.applicationContext.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_txt.getWindowToken(), 0);
		ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.searchSwitcher);
		switcher.setDisplayedChild(0);
	}

	
	/**
	 * Opens the label filter with the current selection; its answer arrives in onActivityResult
	 * under FILTER_REQUEST.
	 */
	public void showFilterView( View view ) {
		Intent filterActivityIntent = new Intent(this, FilterLabelActivity.class);
		filterActivityIntent.putExtra("selected_labels", selected_labels);
		filterActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(filterActivityIntent, FILTER_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results leave the filter unchanged; on OK the returned list replaces
		// selected_labels, the button shows whether any label is set, and the adapter refetches
		// with them.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case FILTER_REQUEST:
				selected_labels = (ArrayList<Integer>)data.getSerializableExtra("selected_labels");
				
				ImageButton filter = (ImageButton)findViewById(R.id.filter);
				filter.setSelected(selected_labels.size() > 0);
				adapter.filterLabels(selected_labels);
				break;
			}
		}
	}
}
