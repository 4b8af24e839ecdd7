/*
 * Serializable image record: a type tag, a url and Float w, h, x and y values; the url getters
 * return the stored url passed through Utils.getUrl, getUrl_300 or getUrl_100.
 */
package com.dalnovex.models;

import com.dalnovex.sab.utils.Utils;

import java.io.Serializable;

public class Image implements Serializable{
    private String type;
    private String url;
    private Float w;
    private Float h;
    private Float x;
    private Float y;
    private Boolean for_product_list;


    public Float getW() {
        return w;
    }

    public Float getH() {
        return h;
    }

    public String getType() {
        return type;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }


    public String getUrl() {
        return Utils.getUrl(url);
    }

    public String getUrl_300() {
        return Utils.getUrl_300(url);
    }

    public String getUrl_100() {
        return Utils.getUrl_100(url);
    }
}
