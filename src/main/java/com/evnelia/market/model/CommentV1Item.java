/*
 * Top-level comment adding a rating and recent replies; addReply does nothing while latestReplys
 * is null.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

public class CommentV1Item extends BaseCommentV1 {	
	private static final long serialVersionUID = 6838117522585318928L;
	
	public float ratings;
	public ArrayList<CommentReply> latestReplys;
	
	public void addReply(CommentReply reply){
		if(latestReplys!=null)
			latestReplys.add(reply);
	}
	
}
