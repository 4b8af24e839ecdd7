/*
 * Serializable model of a user's collection: id, owner username, name, image, avatar, like and
 * comment counts, public, follow, like and active flags, and an array of CollectionProduct
 * entries, mostly with one getter and one setter per field. The image getters pass the stored
 * value through Utils helpers instead of returning it raw. isOwn compares the owner with the
 * signed-in user held in Settings.USER. revision and is_wild have getters only, and nothing in
 * this class assigns them.
 */
package com.dalnovex.models;

import com.dalnovex.Settings;
import com.dalnovex.sab.utils.Utils;

import java.io.Serializable;

public class Collection implements Serializable {

    /**
     * Local flag read by isChanged and written by setChanged; it starts false, while the boxed
     * fields start null.
     */
    private boolean changed = false;

    public Integer getRevision() {
        return revision;
    }

    private Integer revision;

    public Boolean getIs_wild() {
        return is_wild;
    }

    private Boolean is_wild;

    public String getModel_type() {
        return model_type;
    }

    public void setModel_type(String model_type) {
        this.model_type = model_type;
    }

    private String model_type;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    private Integer id;
    private String username;
    private String collection_name;
    private String image;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCollection_name() {
        return collection_name;
    }

    public void setCollection_name(String collection_name) {
        this.collection_name = collection_name;
    }

    /**
     * Returns the stored image value run through Utils.getUrl; the _100 and _300 getters below
     * apply their own Utils helpers to the same field.
     */
    public String getImage() {
        return Utils.getUrl(image);
    }

    public String getImage_100() {
        return Utils.getUrl_100(image);
    }

    public String getImage_300() {
        return Utils.getUrl_300(image);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private String avatar;

    public Integer getLike_count() {
        return like_count;
    }

    public void setLike_count(Integer like_count) {
        this.like_count = like_count;
    }

    private Integer like_count;

    public Boolean getIs_public() {
        return is_public;
    }

    public void setIs_public(Boolean is_public) {
        this.is_public = is_public;
    }

    private Boolean is_public;
    private Boolean is_follow;

    public Boolean getIs_follow() {
        return is_follow;
    }

    public void setIs_follow(Boolean is_follow) {
        this.is_follow = is_follow;
    }

    /**
     * A null is_like reads as false, so callers can unbox the result without a null check; the
     * other Boolean getters here return whatever is stored, null included.
     */
    public Boolean getIs_like() {
        return is_like == null ? false : is_like;
    }

    public void setIs_like(Boolean is_like) {
        this.is_like = is_like;
    }

    private Boolean is_like;

    public Integer getComment_count() {
        return comment_count;
    }

    public void setComment_count(Integer comment_count) {
        this.comment_count = comment_count;
    }

    private Integer comment_count;

    public Boolean getIs_active() {
        return is_active;
    }

    public void setIs_active(Boolean is_active) {
        this.is_active = is_active;
    }

    private Boolean is_active;

    private CollectionProduct[] products;

    public CollectionProduct[] getProducts() {
        return products;
    }

    public void setProducts(CollectionProduct[] products) {
        this.products = products;
    }

    /**
     * Returns false when nobody is signed in; when Settings.USER is set, username must be
     * non-null, since equals is called on it.
     */
    public boolean isOwn() {
        return Settings.USER != null && getUsername().equals(Settings.USER.getUsername());
    }
}
