package com.evnelia.market.model;

/**{
	  "id" : 287,
	  "rank" : 1,
	  "lastRankChange" : 5,
	  "searchCount" : 174952,
	  "searchText" : "播米"}*/
public class HotWord {
	public int id ;
	public int rank ;// 当前排行
	public int lastRankChange ; // 上个排行和当前排行对比
	/**
	 * inPreviousList and catid are not in the sample above and stay false and 0 unless set.
	 */
	public boolean inPreviousList ;
	public int searchCount;
	public String searchText ;
	public int catid;
}
