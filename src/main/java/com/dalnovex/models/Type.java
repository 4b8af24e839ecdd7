/*
 * Two item kinds: a single product or a collection.
 */
package com.dalnovex.models;

public enum Type {
    SAB_PRODUCT,
    SAB_COLLECTION
}
