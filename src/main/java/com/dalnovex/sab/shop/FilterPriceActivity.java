package com.dalnovex.sab.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;

/**
 * Shows only a titled screen on the filter_label layout. Closing or clearing finishes without
 * setting a result.
 */
public class FilterPriceActivity extends BaseActivity {
    private TextView nameTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_label);

        setScreenName("Price  Filter");

        nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setTypeface(FONT_CAVIAR_DREAMS);
        nameTextView.setText("Price  Filter");

    }

    @Override
    public void close(View view) {
        finish();
    }

    // filter_label binds its Clear button here.
    public void clearFilter(View view) {
        finish();
    }
}
