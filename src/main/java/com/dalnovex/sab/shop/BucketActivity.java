/*
 * Shows a list of products handed in by the launching intent, one row per product with name,
 * label, price, currency and a remote image. onCreate loads three asset fonts, reads the list and
 * gives that same list object to BucketAdapter, so adapter positions and onListItemClick positions
 * index the same products. Rows are recycled through a ProductHolder kept in each row view's tag.
 * Tapping a row opens ProductDetail for that product's id. Tapping its bag button reports a
 * product view to the API and then opens the product's link in a browser.
 */
package com.dalnovex.sab.shop;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalnovex.Settings;
import com.dalnovex.models.Product;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.ProductDetail;

import java.util.ArrayList;
import java.util.List;

public class BucketActivity extends ListActivity {
    /**
     * Products from the launching intent. This is also the adapter's backing list, so a list
     * position maps straight into it.
     */
    List<Product> selected;
    public Typeface FONT_CAVIAR_DREAMS = null;
    public Typeface FONT_ACASLONPRO_REGULAR = null;
    public Typeface FONT_ROBOTOSLAB_THIN = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fonts are loaded before the adapter is built because getView reads these fields when
        // it inflates rows.
        FONT_CAVIAR_DREAMS = Typeface.createFromAsset(getAssets(), "CaviarDreams.ttf");
        FONT_ACASLONPRO_REGULAR = Typeface.createFromAsset(getAssets(), "ACaslonPro-Regular.otf");
        FONT_ROBOTOSLAB_THIN = Typeface.createFromAsset(getAssets(), "RobotoSlab-Thin.ttf");

        setContentView(R.layout.list);

        // Unchecked cast of whatever Serializable the sender put under "products".
        selected = (List<Product>) getIntent().getSerializableExtra("products");

        bucketAdapter = new BucketAdapter(this, R.layout.product_list_item, selected);

        TextView name = (TextView) findViewById(R.id.name);
        name.setText("Shop");
        name.setTypeface(FONT_CAVIAR_DREAMS);

        setListAdapter(bucketAdapter);
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups. It is
     * stored as the row view's tag.
     */
    static class ProductHolder {
        public TextView name;
        public TextView label;
        public TextView currency;
        public TextView price;
        public ImageView image;
        public ImageView bag;
    }

    private BucketAdapter bucketAdapter;

    public class BucketAdapter extends ArrayAdapter {
        private List<Product> products = new ArrayList<Product>();
        /**
         * Taken from the enclosing activity, not from the constructor's context argument. Field
         * initialisers run during construction, so the activity must already exist.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        private Context context;
        private int layoutResourceId;

        public BucketAdapter(Context context, int resource, List<Product> objects) {
            super(context, resource, objects);
            this.context = context;
            this.layoutResourceId = resource;
            // Keeps the caller's list object itself, so it holds the same contents as the
            // activity's selected field.
            this.products = objects;
        }

        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so rows have no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ProductHolder holder;
            final Product product = products.get(position);

            // Typefaces are set only on a fresh inflate, because a recycled row keeps the ones it
            // already has.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new ProductHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.label = (TextView) convertView.findViewById(R.id.productLabel);
                holder.currency = (TextView) convertView.findViewById(R.id.productCurrency);
                holder.price = (TextView) convertView.findViewById(R.id.productPrice);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.bag = (ImageButton) convertView.findViewById(R.id.bagButton);

                holder.label.setTypeface(FONT_ACASLONPRO_REGULAR);
                holder.name.setTypeface(FONT_CAVIAR_DREAMS);

                convertView.setTag(holder);
            } else {
                holder = (ProductHolder) convertView.getTag();
            }


            // Everything bound from here on runs for new and recycled rows alike and overwrites
            // whatever the recycled row showed before.
            ImageLoader imageLoader = ImageLoader.getInstance();

            holder.name.setText(product.getProduct_name());
            holder.label.setText(product.getLabel_name());
            holder.price.setText(product.getPrice().toString());
            holder.currency.setText(product.getCurrency());

            imageLoader.displayImage(product.getImage().getUrl_300(), holder.image, Settings.IMAGE_COLLECTION_OPTIONS);

            // A new listener on each bind ties the button to this row's current product and
            // replaces any listener left from the product the row showed earlier.
            holder.bag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the view, tagged with the buy-list redirect source, before the app
                    // hands off to the product link.
                    SabApiClient.product_view(product.getId(), Settings.PRODUCT_VIEW_REDIRECT_FROM_BUY_LIST);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(product.getProduct_link()));
                    startActivity(browserIntent);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        super.onListItemClick(parent, view, position, id);
        Intent ui_intent = new Intent(BucketActivity.this, ProductDetail.class);
        String item_id = getString(R.string.item_id);
        // The position indexes selected directly, which holds because the adapter shows that same
        // list in the same order.
        int productId = selected.get(position).getId();
        ui_intent.putExtra(item_id, productId);
        startActivity(ui_intent);
    }

    public void close(View view) {
        finish();
    }
}
