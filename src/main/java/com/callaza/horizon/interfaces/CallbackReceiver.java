/*
 * Callback contract that hands its receiver a result map with unspecified key and value types.
 */
package com.callaza.horizon.interfaces;

import java.util.HashMap;

public interface CallbackReceiver {
    void receiveData(HashMap<?, ?> result);
}
