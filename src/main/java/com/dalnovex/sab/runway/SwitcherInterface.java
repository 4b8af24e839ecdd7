/*
 * Lets the runway activity wire, show and refresh each flipper page.
 */
package com.dalnovex.sab.runway;

public interface SwitcherInterface {
    void setOnUnauthorizedListener(OnUnauthorizedListener listener);

    void onDisplayView();

    void update();
}
