/*
 * Serializable amount and currency, read directly from Product's first price entry.
 */
package com.dalnovex.models;

import java.io.Serializable;

public class Price implements Serializable {
    Float value;

    String currency;
}
