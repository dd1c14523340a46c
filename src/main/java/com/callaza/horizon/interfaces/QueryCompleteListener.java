/*
 * Callback given an int query type code and a result list of any element type.
 */
package com.callaza.horizon.interfaces;

import java.util.ArrayList;

public interface QueryCompleteListener{

    void onQueryCompleted(int queryType, ArrayList<?> result);

}
