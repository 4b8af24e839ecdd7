/*
 * Callback for passing a product together with the drag event that concerns it.
 */
package com.dalnovex.sab.fittingroom;

import android.view.DragEvent;

import com.dalnovex.models.Product;

public interface ProductDragListener {
    void callbackDrag(Product product, DragEvent dragEvent);
}
