/*
 * Serializable pair of a category id and name, read directly by Product.
 */
package com.dalnovex.models;

import java.io.Serializable;

public class Category implements Serializable{
    int id;

    String category_name;
}
