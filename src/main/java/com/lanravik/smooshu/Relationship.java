package com.lanravik.smooshu;

/**
 * Friend and block flags held as strings. Unlike Messaging and Paging, this class is not
 * Serializable, so it can't be passed as a Serializable extra.
 */
public class Relationship {
	
	public String IsUserFriends;								//true / false
	public String IsUserBlocked;
	public String HaveBeenBlockedByTheProfileTheyAreViewing;	//this is the flag to get if User has been blocked by profile they are viewing
	
	public String getIsUserFriends() {
		return IsUserFriends;
	}
	public void setIsUserFriends(String isUserFriends) {
		IsUserFriends = isUserFriends;
	}
	public String getIsUserBlocked() {
		return IsUserBlocked;
	}
	public void setIsUserBlocked(String isUserBlocked) {
		IsUserBlocked = isUserBlocked;
	}
	public String getHaveBeenBlockedByTheProfileTheyAreViewing() {
		return HaveBeenBlockedByTheProfileTheyAreViewing;
	}
	public void setHaveBeenBlockedByTheProfileTheyAreViewing(
			String haveBeenBlockedByTheProfileTheyAreViewing) {
		HaveBeenBlockedByTheProfileTheyAreViewing = haveBeenBlockedByTheProfileTheyAreViewing;
	}
}
