/*
 * Holds one comment's fields, such as author, avatar image, text, post time, votes, ids, nesting
 * level, position and token, as mutable properties. The strings default to empty rather than null,
 * the level defaults to "level1", and two methods add logic: setUserimg makes protocol-relative
 * image URLs absolute, and getLevelInt turns the level text into a number.
 */
package com.alrelix.tools.ozbargainfree;

public class Object_Comment {


	private String user = "";
	private String userimg = "";
	private String comment = "";
	private String posttime = "";
	private String votes = "";
	private String commentID = "";
	private String level = "level1";
	private int commentPos = 0;
	private String userID = "";
	/**
	 * Marks a comment as temporary, as opposed to one read back from a source.
	 */
	private Boolean isTemp = false;
	private String commentToken = "";
	private String votedMode = "";

	public Object_Comment() {

	}

	public Boolean getTemp() {
		return isTemp;
	}

	public void setTemp(Boolean temp) {
		isTemp = temp;
	}

	public String getCommentToken() {
		return commentToken;
	}

	public void setCommentToken(String commentToken) {
		this.commentToken = commentToken;
	}

	public String getVotedMode() {
		return votedMode;
	}

	public void setVotedMode(String votedMode) {
		this.votedMode = votedMode;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserimg() {
		return userimg;
	}

	public void setUserimg(String userimg) {
		if(userimg.startsWith("//")){
			userimg = "http:" + userimg;
		}
		this.userimg = userimg;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPosttime() {
		return posttime;
	}

	public void setPosttime(String posttime) {
		this.posttime = posttime;
	}

	public String getVotes() {
		return votes;
	}

	public void setVotes(String votes) {
		this.votes = votes;
	}

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public int getCommentPos() {
		return commentPos;
	}

	public void setCommentPos(int commentPos) {
		this.commentPos = commentPos;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * The match ignores case, so "Level2" returns 2; any value other than level1 to level4 returns
	 * 0, and the default "level1" gives 1.
	 */
	public int getLevelInt(){
		if(level.equalsIgnoreCase("level1")){
			return 1;
		}
		if(level.equalsIgnoreCase("level2")){
			return 2;
		}
		if(level.equalsIgnoreCase("level3")){
			return 3;
		}
		if(level.equalsIgnoreCase("level4")){
			return 4;
		}
		return 0;
	}

	public void setUserId(String id){

		this.userID = id;

	}

	public String getUserId(){
		return this.userID;
	}

	@Override
	public String toString() {
		return "Object_Comment{" +
				"user='" + user + '\'' +
				", userimg='" + userimg + '\'' +
				", comment='" + comment + '\'' +
				", posttime='" + posttime + '\'' +
				", votes='" + votes + '\'' +
				", commentID='" + commentID + '\'' +
				", level='" + level + '\'' +
				", commentPos=" + commentPos +
				", userID='" + userID + '\'' +
				", isTemp=" + isTemp +
				", commentToken='" + commentToken + '\'' +
				", votedMode='" + votedMode + '\'' +
				'}';
	}
}
