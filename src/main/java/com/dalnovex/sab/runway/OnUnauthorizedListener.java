/*
 * Callback for a request whose failure body reads "Unauthorized".
 */
package com.dalnovex.sab.runway;

public interface OnUnauthorizedListener {
     void OnUnauthorizedError();

}
