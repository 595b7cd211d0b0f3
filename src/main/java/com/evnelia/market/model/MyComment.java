/*
 * Pairs an app listing with a list of its comments and a display flag. The three-argument
 * constructor delegates to the two-argument one, then overrides hideAssetDetail, which otherwise
 * stays true.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

/**
 * 存储某个应用应该有的评论专辑
 */
public class MyComment {
	public Asset mAsset;
	public ArrayList<BaseCommentV1> comments;
	/**是否展示应用的概要信息*/
	public boolean hideAssetDetail = true;
	
	public MyComment(Asset mApkData,
			ArrayList<BaseCommentV1> comments) {
		super();
		this.mAsset = mApkData;
		this.comments = comments;
	}
	
	public MyComment(Asset mApkData,
			ArrayList<BaseCommentV1> comments,boolean hideAssetDetail) {
		this(mApkData,comments);
		this.hideAssetDetail = hideAssetDetail;
	}
	
	/**
	 * The comment is dropped when the list is null.
	 */
	public void addComment(BaseCommentV1 comment){
		if(comments!=null)
			this.comments.add(comment);
	}
}
