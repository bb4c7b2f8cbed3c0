/*
 * Turns JSON objects from the service into the app's User, Paging, Messaging and Relationship
 * values, one method per type, each reading a fixed set of keys. Each method makes a new object
 * and fills its fields in key order. The first key that is missing, or a number that fails to
 * parse, ends the filling; later fields keep whatever the new object started with, and the object
 * is still returned. No exception escapes to callers, so whoever reads a field must cope with one
 * that was never set.
 */
package com.lanravik.smooshu;

import org.json.JSONObject;

public class JSONToObjectLoader {

	public User LoadUserFromJSON(JSONObject UserJSONObject){
		User user = new User();
		
		try {
			// Ids and ages arrive as text and are parsed: "42" gives 42, while "" or "4.5" throws
			// and leaves every later field unset.
			user.userId = Integer.parseInt(UserJSONObject.getString("UserId"));
			user.username = UserJSONObject.getString("Username");
	   		user.email = UserJSONObject.getString("Email");
	   		user.birthday = UserJSONObject.getString("Birthday");
	   		user.sexualityName = UserJSONObject.getString("SexualityName");
	   		user.genderName = UserJSONObject.getString("GenderName");
	   		user.countryName = UserJSONObject.getString("CountryName");	   		
	   		// The same parse applies to Age; a bad value here leaves the image, about-me and
	   		// status fields unset.
	   		user.age = Integer.parseInt(UserJSONObject.getString("Age"));	   		
	   		user.agePlusLocation = UserJSONObject.getString("AgePlusLocation");
	   		user.imageName = UserJSONObject.getString("ImageName");
	   		user.mediumImageName = UserJSONObject.getString("MediumImageName");
	   		user.largeImageName = UserJSONObject.getString("LargeImageName");
	   		user.aboutMe = UserJSONObject.getString("AboutMe");	   		
	   		user.userOnline = UserJSONObject.getString("UserOnline");
	   		user.visible = UserJSONObject.getString("Visible");	   		
	   		user.myPhotoLargeImageName = UserJSONObject.getString("MyPhotoLargeImageName");
	   		user.photoIsApproved = UserJSONObject.getString("PhotoIsApproved");
		} catch (Exception ex) {}
		
		return user;
	}	
	
	public Paging LoadPagingFromJSON(JSONObject PagingJSONObject){
		Paging paging = new Paging();
		
		try {
			// Paging values, the three show-button flags included, are kept as text. getString
			// turns numbers and booleans into their text, so true becomes "true".
			paging.fromResult = PagingJSONObject.getString("FromResult");
			paging.toResult = PagingJSONObject.getString("ToResult");
			paging.totalNumberOfResults = PagingJSONObject.getString("TotalNumberOfResults");
			paging.showNextButtonOnly = PagingJSONObject.getString("ShowNextButtonOnly");
			paging.showPreviousButtonOnly = PagingJSONObject.getString("ShowPreviousButtonOnly");
			paging.showBothButtons = PagingJSONObject.getString("ShowBothButtons");			
		} catch (Exception ex) {}
		
		return paging;
	}	
	
	public Messaging LoadMessagingFromJSON(JSONObject MessagingJSONObject){
		Messaging messaging = new Messaging();
		
		try {
			// Message fields are all kept as text, including the read flag and the date, exactly
			// as the service sent them.
			messaging.currentUsernameLoggedIn = MessagingJSONObject.getString("CurrentUsernameLoggedIn");
			messaging.otherUsername = MessagingJSONObject.getString("OtherUsername");
			messaging.messageRead = MessagingJSONObject.getString("MessageRead");
			messaging.mediumImageName = MessagingJSONObject.getString("MediumImageName");
			messaging.userOnline = MessagingJSONObject.getString("UserOnline");
			messaging.messageBody = MessagingJSONObject.getString("MessageBody");
			messaging.messageDate = MessagingJSONObject.getString("MessageDate");
			messaging.messageFromUsername = MessagingJSONObject.getString("MessageFromUsername");
			messaging.messageToUsername = MessagingJSONObject.getString("MessageToUsername");
			messaging.otherUsernameGender = MessagingJSONObject.getString("OtherUsernameGender");
		} catch (Exception ex) {}
		
		return messaging;
	}	
	
	public Relationship LoadRelationshipFromJSON(JSONObject RelationshipJSONObject){
		Relationship relationship = new Relationship();
		
		try {
			// Each flag is kept as text; a missing first key leaves all three unset.
			relationship.IsUserFriends = RelationshipJSONObject.getString("IsUserFriends");
			relationship.IsUserBlocked = RelationshipJSONObject.getString("IsUserBlocked");
			relationship.HaveBeenBlockedByTheProfileTheyAreViewing = RelationshipJSONObject.getString("HaveBeenBlockedByTheProfileTheyAreViewing");
		} catch (Exception ex) {}
		
		return relationship;
	}		
}
