/*
 * Callbacks for one page of items.
 */
package com.zendalia.data.content.raw.listener;

import java.util.List;

/**
 * Replacement for the strategy-content SDK's list listener (IHjRequestItemListListener); see
 * HjDataClient.
 */
public interface IHjRequestItemListListener<T> {
    void onSuccess(long totalCount, boolean hasMore, List<T> list);

    void onFailed(int httpStatusCode, int errorCode, String errorMessage);

    void onEmpty();
}
