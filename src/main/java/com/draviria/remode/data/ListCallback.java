/*
 * Receives a loaded list of items, or a signal that nothing could be loaded.
 */
package com.draviria.remode.data;

import java.util.List;

public interface ListCallback<T> {

    void onLoaded(List<T> items);

    void onEmpty();
}
