/*
 * Callback contract that reports which dialog choice the user picked, as one ClickItem value.
 */
package com.dalnovex.sab.utils;

public interface DialogClickListener
{
    public enum ClickItem
    {
        RECOMMEND_BY_SMS,
        RECOMMEND_BY_EMAIL,
        RECOMMEND_BY_WHATSAPP,
        RECOMMEND_BY_FACEBOOK,
        RATE,
        LATER,
        CANCEL,
    }

    void onItemClick(ClickItem item);
}
