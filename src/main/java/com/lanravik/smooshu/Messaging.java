/*
 * Holds one messaging record as plain strings: the logged-in user, the other party, the message
 * body, its date, sender and recipient, and flags for read state, online state, image name and
 * gender. Every field is public and also has a getter and setter that only read or assign it, so
 * no value is checked or converted. Implementing Serializable lets an instance be written and read
 * back through Java serialization.
 */
package com.lanravik.smooshu;

import java.io.Serializable;

public class Messaging implements Serializable {
	
	/**
	 * Kept fixed so serialized forms still load after fields are added or removed; changing it
	 * makes older serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	public String currentUsernameLoggedIn;
	
	//this contains the username of the other party (the one we are talking to) so we know which username
	//to fetch the conversation for
	public String otherUsername;
	
	/**
	 * The read and online flags are stored as strings, not booleans, so callers must compare their
	 * text themselves.
	 */
	public String messageRead;
	public String mediumImageName;
	public String userOnline;
	public String messageBody;
	public String messageDate;
	public String messageFromUsername;
	public String messageToUsername;
	public String otherUsernameGender;	
	
	public String getCurrentUsernameLoggedIn() {
		return currentUsernameLoggedIn;
	}
	public void setCurrentUsernameLoggedIn(String currentUsernameLoggedIn) {
		this.currentUsernameLoggedIn = currentUsernameLoggedIn;
	}
	public String getOtherUsername() {
		return otherUsername;
	}
	public void setOtherUsername(String otherUsername) {
		this.otherUsername = otherUsername;
	}
	public String getMessageRead() {
		return messageRead;
	}
	public void setMessageRead(String messageRead) {
		this.messageRead = messageRead;
	}
	public String getMediumImageName() {
		return mediumImageName;
	}
	public void setMediumImageName(String mediumImageName) {
		this.mediumImageName = mediumImageName;
	}
	public String getUserOnline() {
		return userOnline;
	}
	public void setUserOnline(String userOnline) {
		this.userOnline = userOnline;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public String getMessageDate() {
		return messageDate;
	}
	public void setMessageDate(String messageDate) {
		this.messageDate = messageDate;
	}
	public String getMessageFromUsername() {
		return messageFromUsername;
	}
	public void setMessageFromUsername(String messageFromUsername) {
		this.messageFromUsername = messageFromUsername;
	}
	public String getMessageToUsername() {
		return messageToUsername;
	}
	public void setMessageToUsername(String messageToUsername) {
		this.messageToUsername = messageToUsername;
	}
	public String getOtherUsernameGender() {
		return otherUsernameGender;
	}
	public void setOtherUsernameGender(String otherUsernameGender) {
		this.otherUsernameGender = otherUsernameGender;
	}
}
