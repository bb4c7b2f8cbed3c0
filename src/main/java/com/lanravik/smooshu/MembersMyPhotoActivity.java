package com.lanravik.smooshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersMyPhotoActivity extends ActionBarActivity implements View.OnClickListener {

	private static final int REQUEST_CAMERA = 101;
	private static final int SELECT_FILE = 102;

	/* Used to hold data returned by services */
	private String encodedProfileImage;
	private User user;

	/* Progress Dialogs used to prevent user input while async methods are executing.*/
	private ProgressDialog getUserProfileProgressDialog;
	private ProgressDialog uploadImageProgressDialog;
	private ProgressDialog deletePhotoProgressDialog;

	/* Used to load profile Bitmap image instead of weblink to keep profile picture consistent.*/
	Bitmap beforeRotationuploadedPhoto = null;
	Bitmap uploadedPhoto = null;
	File tempImageFile = null;

	private Button selectPhotoButton,removePhotoButton;
	private TextView pendingApprovalLabel;
	private ImageView profileImage;
	private ProgressBar imageLoadProgressBar;


	/* ********************************** Method Overrides *********************************************************/

	// Set up the activity for the xml file.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membersmyphoto);
		SetupButtonsAndViews();
		/* Load the user's profile after setting up the views. */
		new GetUserProfile().execute();
	}


	@Override
	public void onPause() {
		super.onPause();
		/* If any of the progress dialogs are showing when the activity closes then dismiss them. */
		if (getUserProfileProgressDialog != null) { getUserProfileProgressDialog.dismiss(); }
		if (deletePhotoProgressDialog != null) { deletePhotoProgressDialog.dismiss(); }
		if (uploadImageProgressDialog != null) { uploadImageProgressDialog.dismiss(); }
	}


	/* ************************************* Button & Views ******************************************************************************************************** */

	public void SetupButtonsAndViews() {
		/* Initialise the buttons & textviews and set onClick listeners to those buttons that link to onClick in this class. */
		selectPhotoButton = (Button)findViewById(R.id.selectPhotoButton);
		selectPhotoButton.setOnClickListener(this);

		removePhotoButton = (Button)findViewById(R.id.removePhotoButton);
		removePhotoButton.setOnClickListener(this);
		
		pendingApprovalLabel = (TextView)findViewById(R.id.pendingApprovalLabel); 
		profileImage = (ImageView) findViewById(R.id.profileImage);
		imageLoadProgressBar = (ProgressBar) findViewById(R.id.imageLoadProgressBar);
	}
	
	/* ************************************** On Click Handlers *******************************************************************************************************/
	
	// ON CLICK Handler
	public void onClick(View v) {

		switch (v.getId())
		{
		case R.id.selectPhotoButton:
			/* Open up the option for the user to select photo from camera or photo gallery. */
			selectImage();
			break;

		case R.id.removePhotoButton:
			/* Open the confirmation dialog to delete the selected image. */
			View deletePhotoView = new View(MembersMyPhotoActivity.this);
			String confirmKeyword = getResources().getString(R.string.confirm_keyword);
			String confirmDeletePhoto = getResources().getString(R.string.confirmdeletePhoto_Message);		
			String methodPerform = "Delete";
			openConfirmAlert(deletePhotoView,confirmKeyword,confirmDeletePhoto,methodPerform);
			break;
		}
	}
	
	/* Open confirmation alert dialog. */

	private void openConfirmAlert(View view, String title, String message, final String methodPerform) 
	{
		final Dialog dialog = new Dialog(MembersMyPhotoActivity.this);

		/* Use custom layout to display the alert. */
		LayoutInflater popupCreator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		FunctionsAndExtensions.setupConfirmAlert(dialog, view, title, message,popupCreator);

		/* Initialise the button and set a click listener.*/
		Button btnOK=(Button)dialog.findViewById(R.id.btn_OK);
		btnOK.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v) {

				/* Perform the relevant click action depending on the method that is being passed.*/
				if (methodPerform.equals("Delete")) {
					new DeletePhoto().execute();
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	/* Select Image From Camera Or Choose Photo From Gallery*/
	private void selectImage() 
	{
		final CharSequence[] items = { getResources().getString(R.string.selectPhotoTakePhoto_Title), getResources().getString(R.string.selectPhotoChooseFromLibrary_Title), getResources().getString(R.string.selectPhotoCancel_Title) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.selectPhotoMain_Title));

		builder.setItems(items, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int item) {

				if (items[item].equals(getResources().getString(R.string.selectPhotoTakePhoto_Title))) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(Environment.getExternalStorageDirectory(), "tempsmooshu.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals(getResources().getString(R.string.selectPhotoChooseFromLibrary_Title))) {
					Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);					
				} else if (items[item].equals(getResources().getString(R.string.selectPhotoCancel_Title))) {
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}

	// After choosing the photo from the camera or photo gallery reduce the size of the photo and then convert to Base64 so that it can be passed to the upload service.	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) 
		{
			/* Ensure any bitmaps that are not null are recycled so that the garbage collector doesn't have to perform 
			   lots of garbage collection.*/
			if (beforeRotationuploadedPhoto != null) { beforeRotationuploadedPhoto.recycle(); beforeRotationuploadedPhoto = null; }
			if (uploadedPhoto != null) { uploadedPhoto.recycle(); uploadedPhoto = null;	}

			/* Grab the image previous selected by the user (whether it is from the camera or the photo gallery and create a local file.*/
			if (requestCode == REQUEST_CAMERA) {

				tempImageFile = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : tempImageFile.listFiles()) 
				{

					if (temp.getName().equals("tempsmooshu.jpg")) {
						tempImageFile = temp;
						break;
					}
				}

				try {

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					beforeRotationuploadedPhoto = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath(), bitmapOptions);
					uploadedPhoto = rotateImage(tempImageFile.getAbsolutePath(), beforeRotationuploadedPhoto);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == SELECT_FILE) {
				Uri selectedImageUri = data.getData();

				String tempPath = getPath(selectedImageUri, MembersMyPhotoActivity.this);

				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				beforeRotationuploadedPhoto = BitmapFactory.decodeFile(tempPath, bitmapOptions);
				uploadedPhoto = rotateImage(tempPath, beforeRotationuploadedPhoto);
			}

			/* The image could not be decoded, so there is nothing to upload, and the upload error is shown. */
			if (uploadedPhoto == null) {
				FunctionsAndExtensions.openErrorAlert(new View(this), getResources().getString(R.string.error_keyword), getResources().getString(R.string.uploadPhotoError), this, getLayoutInflater());
				return;
			}

			/* resize the image at a fixed 400 pixels on the longest size.*/
			Integer imgWidth = uploadedPhoto.getWidth();
			Integer imgHeight = uploadedPhoto.getHeight();

			Integer finalWidth = 0;
			Integer finalHeight = 0;

			if (imgWidth >= 400 || imgHeight >= 400) {

				/* Resize by width */
				if (imgWidth > imgHeight) {
					float finalHeightFloat = 400.0F / imgWidth * imgHeight;
					finalHeight = Math.round(finalHeightFloat);
					uploadedPhoto = Bitmap.createScaledBitmap(uploadedPhoto, 400, finalHeight, true);
					/* Resize by height */
				} else {
					float finalWidthFloat = 400.0F / imgHeight * imgWidth;
					finalWidth = Math.round(finalWidthFloat);
					uploadedPhoto = Bitmap.createScaledBitmap(uploadedPhoto, finalWidth, 400, true);
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uploadedPhoto.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			encodedProfileImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			/* Upload the image to the server.*/
			new UploadImage().execute();

			if (requestCode == REQUEST_CAMERA) {
				tempImageFile.delete();
			}
		}
	}

	/* ********************************** Rotate Bitmap *************************************************************************************************************/

	// Rotate the file to the correct orientation.
	private Bitmap rotateImage(String pathToImage, Bitmap SourceBitmap) {

		// Bitmap rotated from the source bitmap
		Bitmap returnedBitmap = null;

		try 
		{

			ExifInterface exif = new ExifInterface(pathToImage);

			//Getting Exif information of an image from its Path
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int rotationInDegrees = exifToDegrees(exifOrientation);						

			//Rotation Matrix
			Matrix matrix = new Matrix();
			if (exifOrientation != 0) {
				matrix.preRotate(rotationInDegrees);
			}


			returnedBitmap = Bitmap.createBitmap(SourceBitmap, 0, 0, SourceBitmap.getWidth(), SourceBitmap.getHeight(), matrix, true);
		}
		catch (Exception e) { }

		return returnedBitmap;
	}

	@SuppressWarnings("deprecation")
	private static int exifToDegrees(int exifOrientation) 
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
			return 90; 
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  
			return 180; 
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  
			return 270; 
		}            
		return 0;
	}   

	// Get the file that has the image that the user selected.
	public String getPath(Uri uri, Activity activity)
	{
		String[] projection = { MediaStore.MediaColumns.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}


	/* ********************************** Options Menu Methods ********************************************************************************************/

	// Inflate the menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu. This adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.membersmyphoto, menu);
		return true;
	}

	// Handle navigation between pages when clicking on the different icons in the action bar.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		
		int id = item.getItemId();

		/* Action Bar Icons */
		if (id == android.R.id.home ) {

			/* If the Up navigation requires a new task, recreate the task with its parent stack;
			 * otherwise return to the existing parent activity. */
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			} else { 
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			} 
			result = true;

		} else if (id == R.id.action_home ) {
			Intent intent = new Intent(this,MembersHomeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			result = true;

		} else if (id == R.id.action_reportabuse ) {
			Intent intent = new Intent(this,ReportAbuseActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			result = true;
			
		} else if (id == R.id.action_contactus ) {
			Intent intent = new Intent(this,ContactUsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			result = true;
			
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	/* ************************************** Background Tasks *********************************************************************************************************/

	/* Get the user's profile details to assist with loading the user's profile image. */
	private class GetUserProfile extends AsyncTask<Void, Void, Void> {

		private String getUserProfileExceptionMessage = "";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			getUserProfileProgressDialog = new ProgressDialog(MembersMyPhotoActivity.this);
			getUserProfileProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));
			getUserProfileProgressDialog.setCancelable(false);
			getUserProfileProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			/* API Destination where the returned data will come from. */
			String getUserProfileURL = "https://www.datingservice.example/api/profile/getuserprofile/";

			/* Get the username from shared preferences. */
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);

			/* Add the username to the current LoggedIn profile URL to be requested. */
			getUserProfileURL = getUserProfileURL + CurrentLoggedInUsername;

			// Creating service handler class instance
			ServiceHandler getUserProfileServiceHandler = new ServiceHandler();

			/* Getting the response of the service call and placing it in a httpresponse. */
			HttpResponse getUserProfileResponse = getUserProfileServiceHandler.makeServiceCall(getUserProfileURL, 1);

			try {

				/* Getting response String from the httpresponse. */
				String jsonStr = EntityUtils.toString(getUserProfileResponse.getEntity());

				/* If the `jsonStr` isn't null populate the user profile with the data that is returned from the servce call. */
				if (jsonStr != null) {		

					try {

						/* Create a JSONToObject load object. */
						JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();

						/* Get the main jsonObject of the results. */
						JSONObject jsonObject = new JSONObject(jsonStr);

						/* Use the JSONToObjectLoader to load the user's profile information. */
						user = jSONToObjectLoader.LoadUserFromJSON(jsonObject);

					} catch (JSONException e)  {
						getUserProfileExceptionMessage = getResources().getString(R.string.loadMyPhotoError);
					}
				} else {
					getUserProfileExceptionMessage = getResources().getString(R.string.loadMyPhotoError);
				}

			} catch (Exception e) { // also no response at all
				getUserProfileExceptionMessage = getResources().getString(R.string.loadMyPhotoError);
			}			

			return null;	
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			/* Ensure that the get profile details progress bar is dismissed. */
			if (getUserProfileProgressDialog.isShowing()) {
				getUserProfileProgressDialog.dismiss();
			}

			/* If an error occurred during the getting of the user profile dispaly an error view with the
			 * relevant error message that indicates to the user what has gone wrong. */
			if (getUserProfileExceptionMessage != "")
			{
				View getUserProfileErrorView = new View(MembersMyPhotoActivity.this);
				LayoutInflater popupCreator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(getUserProfileErrorView,errorKeyword, getUserProfileExceptionMessage, MembersMyPhotoActivity.this,popupCreator);
				selectPhotoButton.setVisibility(View.GONE);
				profileImage.setVisibility(View.GONE);

			} else {

				/* Load the users thumbnail profile picture. */
				String genderName = user.genderName;
				String imageURL = user.myPhotoLargeImageName.replace("_400.jpg", ".jpg");
				profileImage.setScaleType(ImageView.ScaleType.FIT_XY);

				if (genderName.equals("Male"))
				{
					if (imageURL.equals(""))
					{
						FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholdermalelarge, getResources().getDrawable( R.drawable.placeholdermalelarge), profileImage, imageLoadProgressBar);
					}
					else
					{
						FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholdermalelarge, getResources().getDrawable( R.drawable.placeholdermalelarge), profileImage, imageLoadProgressBar);
					}
				}
				else
				{
					if (imageURL.equals(""))
					{
						FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholderfemalelarge, getResources().getDrawable( R.drawable.placeholderfemalelarge), profileImage, imageLoadProgressBar);
					}
					else
					{
						FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholderfemalelarge, getResources().getDrawable( R.drawable.placeholderfemalelarge), profileImage, imageLoadProgressBar);
					}
				}

				if (imageURL.equals("")) {
					selectPhotoButton.setVisibility(View.VISIBLE);
					removePhotoButton.setVisibility(View.GONE);
					pendingApprovalLabel.setVisibility(View.GONE);
				} else {
					if (user.photoIsApproved.equals("True")) {
						selectPhotoButton.setVisibility(View.GONE);
						removePhotoButton.setVisibility(View.VISIBLE);
						pendingApprovalLabel.setVisibility(View.GONE);
					} else {
						selectPhotoButton.setVisibility(View.GONE);
						removePhotoButton.setVisibility(View.VISIBLE);
						pendingApprovalLabel.setVisibility(View.VISIBLE);
					}
				}

			}
		}
	}

	
	/* Upload the selected image to the server so that the user can see and select it as part of their profile. */
	private class UploadImage extends AsyncTask<Void, Void, Void> {

		private String uploadImageExceptionMessage = "";
		private HttpResponse uploadImageResponse;
		String jsonStr = null;


		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			uploadImageProgressDialog = new ProgressDialog(MembersMyPhotoActivity.this);
			uploadImageProgressDialog.setMessage(getResources().getString(R.string.spinner_UploadPhoto));
			uploadImageProgressDialog.setCancelable(false);
			uploadImageProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{

			/* API Destination where the returned data will come from. */
			String uploadImageURL = "https://www.datingservice.example/api/profile/uploadimage";

			/* Get the username and token from shared preferences. */
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			String Token = sharedPref.getString("Token", null);
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
			final String AuthorisationValue = "Basic " + AuthorisationString;

			// Creating service handler class instance
			ServiceHandler uploadImageServiceHandler = new ServiceHandler();

			/* Setup the name value pairs that will send the parameters required for the upload image service. */
			List<NameValuePair> uploadImageNameValuePairs = new ArrayList<NameValuePair>();
			uploadImageNameValuePairs.add(new BasicNameValuePair("Username", CurrentLoggedInUsername));
			uploadImageNameValuePairs.add(new BasicNameValuePair("ImageData", encodedProfileImage));

			/* Getting the response of the service call and placing it in a httpresponse. */
			uploadImageResponse = uploadImageServiceHandler.makeServiceCall(uploadImageURL, 2, uploadImageNameValuePairs, AuthorisationValue);

			try {

				int statusCode = uploadImageResponse.getStatusLine().getStatusCode();

				/* Getting response String from the httpresponse. */
				jsonStr = EntityUtils.toString(uploadImageResponse.getEntity());

				/* If the `jsonStr` isn't null keep processing otherwise display an error message to the user. */
				if (jsonStr != null) {	

					/* If the HTTP response code
					 * isn't in the 200 range then something has gone wrong and the user should be 
					 * presented wiht our bad data message.*/
					if ((statusCode < HttpStatus.SC_OK) || (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES)) {
						uploadImageExceptionMessage = getResources().getString(R.string.uploadPhotoError);
					}

				} else {
					uploadImageExceptionMessage = getResources().getString(R.string.uploadPhotoError);
				}

			} catch (Exception e)  {
				uploadImageExceptionMessage = getResources().getString(R.string.uploadPhotoError);
			}

			return null;	
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			/* Ensure that the upload photo progress dialog is dismissed. */
			if (uploadImageProgressDialog.isShowing()) {
				uploadImageProgressDialog.dismiss();
			}

			/* If an error occurred during the upload of the photo display an error view with the
			 * relevant error message that indicates to the user what has gone wrong. */
			if (uploadImageExceptionMessage != "")
			{
				View uploadPhotoErrorView = new View(MembersMyPhotoActivity.this);
				LayoutInflater popupCreator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(uploadPhotoErrorView,errorKeyword, uploadImageExceptionMessage, MembersMyPhotoActivity.this,popupCreator);
			} else {

				profileImage = (ImageView) findViewById(R.id.profileImage);
				profileImage.setScaleType(ImageView.ScaleType.FIT_XY);
				profileImage.setImageBitmap(uploadedPhoto);
				selectPhotoButton.setVisibility(View.GONE);
				removePhotoButton.setVisibility(View.VISIBLE);
				pendingApprovalLabel.setVisibility(View.VISIBLE);
			}

		}
	}
	
	/* Delete the selected image as part of the user's profile. */
	private class DeletePhoto extends AsyncTask<Void, Void, Void> 
	{
		private String deletePhotoExceptionMessage = "";
		private HttpResponse deletePhotoResponse;
		String jsonStr = null;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			deletePhotoProgressDialog = new ProgressDialog(MembersMyPhotoActivity.this);
			deletePhotoProgressDialog.setMessage(getResources().getString(R.string.spinner_DeletePhoto));
			deletePhotoProgressDialog.setCancelable(false);
			deletePhotoProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			/* API Destination where the returned data will come from. */
			String deletePhotoURL = "https://www.datingservice.example/api/profile/deletephoto";

			/* Get the username and token from shared preferences. */
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			String Token = sharedPref.getString("Token", null);
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
			final String AuthorisationValue = "Basic " + AuthorisationString;

			// Creating service handler class instance
			ServiceHandler deletePhotoServiceHandler = new ServiceHandler();

			/* Setup the name value pairs that will send the parameters required for the delete photo service. */
			List<NameValuePair> deletePhotoNameValuePairs = new ArrayList<NameValuePair>();
			deletePhotoNameValuePairs.add(new BasicNameValuePair("Username", CurrentLoggedInUsername));

			/* Getting the response of the service call and placing it in a httpresponse. */
			deletePhotoResponse = deletePhotoServiceHandler.makeServiceCall(deletePhotoURL, 2, deletePhotoNameValuePairs, AuthorisationValue);

			try {

				int statusCode = deletePhotoResponse.getStatusLine().getStatusCode();

				/* Getting response String from the httpresponse. */
				jsonStr = EntityUtils.toString(deletePhotoResponse.getEntity());

				/* If the `jsonStr` isn't null keep processing otherwise display an error message to the user. */
				if (jsonStr != null) {	

					/* If the HTTP response code isn't in the 200 range then something has gone wrong
					 * and the user should be presented with the delete photo error message. */
					if ((statusCode < HttpStatus.SC_OK) || (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES)) {
						deletePhotoExceptionMessage = getResources().getString(R.string.deletePhotoError);
					}

				} else {
					deletePhotoExceptionMessage = getResources().getString(R.string.deletePhotoError);
				}

			} catch (Exception e)  {
				deletePhotoExceptionMessage = getResources().getString(R.string.deletePhotoError);
			}

			return null;	
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			/* Ensure that the delete photo progress dialog is dismissed. */
			if (deletePhotoProgressDialog.isShowing()) {
				deletePhotoProgressDialog.dismiss();
			}

			/* If an error occurred during the deletion of the photo display an error view with the
			 * relevant error message that indicates to the user what has gone wrong. */
			if (deletePhotoExceptionMessage != "")
			{
				View deletePhotoErrorView = new View(MembersMyPhotoActivity.this);
				LayoutInflater popupCreator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(deletePhotoErrorView,errorKeyword, deletePhotoExceptionMessage, MembersMyPhotoActivity.this,popupCreator);
			} else {

				selectPhotoButton.setVisibility(View.VISIBLE);
				removePhotoButton.setVisibility(View.GONE);
				pendingApprovalLabel.setVisibility(View.GONE);
				
				if (user.genderName.equals("Female")) {
					profileImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholderfemalelarge));
				} else {
					profileImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholdermalelarge));
				}
			}
		}
	}

}
