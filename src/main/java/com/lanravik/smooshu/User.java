package com.lanravik.smooshu;

import java.io.Serializable;

/**
 * One member's profile as the server sends it. It is Serializable, so it can be passed as an
 * Intent extra. Flags are held as the text "True" or "False".
 */
public class User implements Serializable {

	/**
	 * Fixed version id. Changing it makes data serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public int userId;
	public String username;
	public String email;
	public String birthday;
	public String sexualityName;
	public String genderName;
	public String countryName;
	public int age;
	public String agePlusLocation;
	public String imageName;
	public String mediumImageName;
	public String largeImageName;
	public String aboutMe;
	public String userOnline;
	public String visible;
	public String myPhotoLargeImageName;
	public String photoIsApproved;
}
