/*
 * One row in search completion: either a word with its type, or an asset. The asset constructor
 * always sets type to TYPE_ASSET; the word constructor takes any type, so asset stays null there.
 */
package com.evnelia.market.model;

public class SearchCompleteResult {
	public static final String TYPE_SEARCH_HISTORY_WORD="type_search_history";
	public static final String TYPE_SEARCH_SUGGESTION_WORD="type_search_suggestion";
	public static final String TYPE_ASSET="type_asset";
	public static final String TYPE_CLEAR_SEARCH_HISTORY="type_clear_search_history";
	public String type ;
	public Asset asset;
	public String word;
	
	public SearchCompleteResult(String text,String type){
		this.word=text;
		this.type=type;
	}
	
	public SearchCompleteResult(Asset asset){
		this.asset=asset;
		this.type=TYPE_ASSET;
	}
}
