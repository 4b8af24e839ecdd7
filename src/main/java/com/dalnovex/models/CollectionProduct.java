package com.dalnovex.models;

import java.io.Serializable;

/**
 * A product placed in a collection: position, scale in percent and angle in degrees. wild is not
 * in the server data; it is set from the collection.
 */
public class CollectionProduct implements Serializable {
    private Product product;
    private Float x;
    private Float y;
    private Float scale;
    private Float angle;
    private Boolean wild;

    public Product getProduct() {
        return product;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getScale() {
        return scale;
    }

    public Float getAngle() {
        return angle;
    }

    public boolean isWild() {
        return wild != null ? wild : false;
    }

    public void setWild(Boolean wild) {
        this.wild = wild;
    }
}
