/*
 * Declares a public setter and an internal setter for an empty view.
 */
package com.calbetec.calbetec.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    void setEmptyView(View emptyView);
    void setEmptyViewInternal(View emptyView);
}
