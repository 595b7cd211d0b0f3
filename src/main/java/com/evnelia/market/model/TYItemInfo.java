/*
 * Wraps a growable list of Asset objects that callers insert into by position and read back
 * directly.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

/**
 * 
* @ClassName: TYItemInfo 
* @Description: Asset对象的容器  
*
 */

public class TYItemInfo {

    public ArrayList<Asset> assetInfos = new ArrayList<Asset>();
    
    /**
     * Inserts at position and shifts later items back; a position below zero or above the current
     * size throws IndexOutOfBoundsException.
     */
    public void addAssetInfo(int position, Asset assetinfo) {
        assetInfos.add(position, assetinfo);
    }

    public ArrayList<Asset> getAssetInfos() {
        return assetInfos;
    }
}
