/*
 * Free-form stack of ProductLayout children in which this frame takes every touch and routes it
 * itself. With nothing selected, each event is offered to the children from the topmost down. The
 * first child to accept a press is remembered with its time, and a release it accepts within 300
 * ms selects it and brings it to the front. While one product is selected, only it receives
 * events, and a quick tap deselects it.
 */
package com.dalnovex.sab.fittingroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ProductsWild extends FrameLayout {
	
	private ProductLayout selectedProduct = null;
	private int clickProductId;
	private long clickProductTime;

	public ProductsWild(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Always intercepting keeps children from receiving touches directly.
		return true;
	}
	
	
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		boolean ret = false;
		if (selectedProduct == null)
		{
			// Walks from the last child, which is drawn on top, so overlapping products resolve to
			// the visible one.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				ProductLayout child = (ProductLayout) getChildAt(i);
				ret = child.onTouchEvent(event);
				if (ret && action == MotionEvent.ACTION_DOWN) {
					clickProductId = child.getProductId();
					clickProductTime = event.getEventTime();
					break;
				}
				// a short tap on a product selects it
				if (ret && child.getProductId() == clickProductId && action == MotionEvent.ACTION_UP && event.getEventTime() - clickProductTime < 300L) {
					selectProduct(child);
				}
			}
			return ret;
			
		}
		else
		{
			// While a product is selected, only it gets events, and a tap under 300 ms on it
			// deselects it.
			// The product may be removed (and deselected) while it handles the event.
			ProductLayout selected = selectedProduct;
			ret = selected.onTouchEvent(event);

			// The press time is recorded only when the selected product accepts the press.
			if (ret && action == MotionEvent.ACTION_DOWN) {
				clickProductTime = event.getEventTime();
			}else if (selected.getProductId() == clickProductId && action == MotionEvent.ACTION_UP && event.getEventTime() - clickProductTime < 300L) {
				deselectProduct();
			} 
			return ret;
		}
	}
	
	public void addProduct(ProductLayout product) {
		addView(product);
	}
	
	private void deselectProduct() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			ProductLayout child = (ProductLayout) getChildAt(i);
			child.setSelected(false);
		}
		selectedProduct = null;
	}
	
	/**
	 * Moving the product to the front draws it on top and makes it first in the hit-test loop.
	 */
	private void selectProduct(ProductLayout product) {
		selectedProduct = product;
        bringChildToFront(product);
        requestLayout();
        invalidate();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			ProductLayout child = (ProductLayout) getChildAt(i);
			child.setSelected(false);
		}
		product.setSelected(true);
	}
	
	public ArrayList<ProductLayout> getProducts(){
		ArrayList<ProductLayout> layouts = new ArrayList<ProductLayout>();
		for (int i = 0; i < this.getChildCount(); i++) {
            ProductLayout productItem = (ProductLayout) this.getChildAt(i);
            layouts.add(productItem);
        }
		return layouts;
	}
	
	public void remove(ProductLayout product) {
		// Deselecting first keeps selectedProduct from pointing at a view that is no longer a
		// child.
		if (product == selectedProduct)
			deselectProduct();
		removeView(product);
	}


}
