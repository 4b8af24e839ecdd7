/*
 * Hub screen that opens the label and price filter screens for a result. The label screen's result
 * is passed through as this screen's own result, so whoever started this activity receives the
 * chosen label ids. The price screen's outcome is ignored.
 */
package com.dalnovex.sab.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;
import com.dalnovex.sab.views.ToogleImageButton;

public class FilterActivity extends BaseActivity {
    private TextView nameTextView;

    /**
     * The request codes tell the two child screens apart in onActivityResult.
     */
    private static final int LABELS_REQUEST = 123;
    private static final int PRICES_REQUEST = 124;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);

        setScreenName("Product  Filter");

        nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setTypeface(FONT_CAVIAR_DREAMS);
        nameTextView.setText("Product  Filter");

        ToogleImageButton labelsButton = (ToogleImageButton) findViewById(R.id.labelsButton);
        ToogleImageButton pricesButton = (ToogleImageButton) findViewById(R.id.pricesButton);
        ToogleImageButton sale = (ToogleImageButton) findViewById(R.id.saleButton);

        labelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are added, so the label screen gets no prior selection from here.
                // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
                // stacking a new one.
                Intent filterActivityIntent = new Intent(context, FilterLabelActivity.class);
                filterActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(filterActivityIntent, LABELS_REQUEST);
            }
        });

        pricesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filterActivityIntent = new Intent(context, FilterPriceActivity.class);
                filterActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(filterActivityIntent, PRICES_REQUEST);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The label screen's selection becomes this screen's result, under the same
        // "selected_labels" extra. The price screen sets no result.
        if (resultCode == RESULT_OK && requestCode == LABELS_REQUEST)
            setResult(RESULT_OK, data);
    }

    /**
     * Finishes without setting a result of its own. If a label result was forwarded earlier, that
     * result still stands and reaches the caller.
     */
    @Override
    public void close(View view) {
        finish();
    }
}
