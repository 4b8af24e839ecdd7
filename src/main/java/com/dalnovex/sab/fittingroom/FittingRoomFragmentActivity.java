/*
 * Hosts the fitting room screen and moves product sets between it and the shop and bucket screens
 * through intent extras. onCreate seeds the FittingRoomView from optional "product" and
 * "collection" extras. onNewIntent, reached when the running activity receives a new intent, adds
 * a "products" map to the view. showShop and showBucket hand the view's current products onward.
 */
package com.dalnovex.sab.fittingroom;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dalnovex.models.Collection;
import com.dalnovex.models.Product;
import com.dalnovex.sab.BaseFragmentActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.shop.BucketActivity;
import com.dalnovex.sab.shop.ShopActivity;

import java.util.HashMap;

public class FittingRoomFragmentActivity extends BaseFragmentActivity {
    private FittingRoomView fittingRoomView;
    private static final int SHOP_REQUEST = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fitting_room);
        setSelectedState(R.id.fitting_room);
        fittingRoomView = (FittingRoomView) findViewById(R.id.fittingRoomView);
        fittingRoomView.setOnUnauthorizedListener(this);

        setScreenName("Fitting Room");


        Intent intent = getIntent();

        Collection collection = (Collection) intent.getSerializableExtra("collection");
        Product product = (Product) intent.getSerializableExtra("product");
        // When both extras are present, the product is applied before the collection.
        if(product != null) fittingRoomView.setInitializeProduct(product);
        if(collection != null) fittingRoomView.setInitializeCollection(collection);

		
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);

        HashMap<Integer, Product> products = (HashMap<Integer, Product>) intent.getSerializableExtra("products");

        // Without a "products" extra nothing changes, and clear_background is not even read.
        if(products != null) {
            Boolean clear_background = intent.getBooleanExtra("clear_background", false);
            // The background is cleared first, so the cleared state is in place before the new
            // products are added.
            if(clear_background) {
                fittingRoomView.clearBackground();
            }

            for(Product product: products.values()) {
                Log.v("SABLOG", product.getProduct_name());
                fittingRoomView.addProduct(product);
            }
            // update is called once, after every product has been added.
            fittingRoomView.update();
        }
    }
	
	/**
	 * Its View parameter matches the signature of a layout onClick handler; auto-scroll is stopped
	 * before leaving the screen.
	 */
	public void showShop(View view) {
        fittingRoomView.stopAutoScroll();
		Intent shopActivityIntent = new Intent(this, ShopActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("products", fittingRoomView.getProducts());
        bundle.putSerializable("background_id", fittingRoomView.getBackgroundId());

        shopActivityIntent.putExtras(bundle);
        // REORDER_TO_FRONT brings an existing ShopActivity in the task to the front instead of
        // starting a second one, and the extras then reach it through onNewIntent.
        shopActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(shopActivityIntent);
	}

    public void showBucket(View view) {
        fittingRoomView.stopAutoScroll();
        Intent bucketActivityIntent = new Intent(this, BucketActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("products", fittingRoomView.getShopProducts());

        bucketActivityIntent.putExtras(bundle);
        startActivity(bucketActivityIntent);
    }
}
