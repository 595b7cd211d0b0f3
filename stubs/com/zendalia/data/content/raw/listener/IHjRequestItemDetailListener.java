/*
 * Callbacks for one detail request.
 */
package com.zendalia.data.content.raw.listener;

/**
 * Replacement for the strategy-content SDK's detail listener (IHjRequestItemDetailListener); see
 * HjDataClient.
 */
public interface IHjRequestItemDetailListener<T> {
    void onSuccess(T item);

    void onFailed(int httpStatusCode, int errorCode, String errorMessage);
}
