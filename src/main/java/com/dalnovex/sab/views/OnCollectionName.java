/*
 * Callback that receives a collection name as a string.
 */
package com.dalnovex.sab.views;

public interface OnCollectionName {
    void setCollectionName(String collectionName);
}
