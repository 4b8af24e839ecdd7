/*
 * Serializable product model whose public fields can also be read directly, while its getters add
 * defaults and unwrap nested objects. The flag getters and the like and comment counts turn null
 * into false or 0. Price and currency come from the first Price entry, and category and
 * subcategory ids and names come from the nested Category objects. getImage picks one Image from
 * the array.
 */
package com.dalnovex.models;

import java.io.Serializable;

public class Product implements Serializable{

    /**
     * sold_out, sale, is_in_watchlist and is_like all read as false when unset, so callers can
     * unbox these results directly.
     */
    public Boolean getSold_out() {
        return sold_out != null ? sold_out : false;
    }

    public Boolean sold_out;

    public Boolean getSale() {
        return sale != null ? sale : false;
    }

    public Boolean sale;

    public Boolean getIs_in_watchlist() {
        return is_in_watchlist != null ? is_in_watchlist : false;
    }

    public void setIs_in_watchlist(Boolean is_in_watchlist) {
        this.is_in_watchlist = is_in_watchlist;
    }

    public Boolean is_in_watchlist;

    public Boolean getIs_like() {
        return is_like != null ? is_like : false;
    }

    public void setIs_like(boolean is_like) {
        this.is_like = is_like;
    }

    public Integer id;


    public Boolean is_like;

    public String product_name;
    public String product_description;
    public String product_detail;
    public String label_name;
    public String product_link;
    public Category category;
    public Category subcategory;
    public Price[] price;
    public Image[] images;

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_description() {
        return product_description;
    }

    public String getProduct_detail() {
        return product_detail;
    }

    public String getLabel_name() {return label_name;}

    /**
     * Only the first Price entry is used, so price must be a non-empty array or both this and
     * getCurrency throw.
     */
    public Float getPrice() {return price[0].value;}

    public String getCurrency() {return price[0].currency;}

    public Integer getLike_count() {
        return like_count == null ? 0 : like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public Integer like_count;

    public Integer getRank() {
        return rank;
    }

    public Integer rank;

    public Integer getComment_count() {
        return comment_count == null ? 0 : comment_count;
    }

    public void setComment_count(Integer comment_count) {
        this.comment_count = comment_count;
    }

    public Integer comment_count;

    public String getProduct_link(){ return product_link;}

    /**
     * These four getters need category or subcategory to be non-null, because they read the nested
     * fields directly.
     */
    public Integer getCategory_id(){ return category.id;}

    public String getCategory_name(){ return category.category_name;}


    public Integer getSubcategory_id(){ return subcategory.id;}

    public String getSubcategory_name(){ return subcategory.category_name;}

    public Image[] getImages() {return images;}

    // Prefers the "clean_front" image, falling back to the first one
    public Image getImage(){
        // Each image needs a non-null type, since equals is called on it, and an empty images
        // array reaches images[0] and throws ArrayIndexOutOfBoundsException.
        for(Image i:images){
            if (i.getType().equals("clean_front"))
                return i;
        }
        return images[0];
    }

    public Integer getId() {
        return id;
    }
}
