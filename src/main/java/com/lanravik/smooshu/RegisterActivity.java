package com.lanravik.smooshu;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity implements View.OnClickListener {

	//Reference to the view to push labels away for when keyboard opens
	private LinearLayout linearLayoutLabels;
	
	//Variables
	private String[] sexualities;
	//Country names filled in from the service
	ArrayList<String> countriesList = new ArrayList<String>(); 
	private TextView privacyTextview;
	private TextView termsTextview;
	private ProgressDialog loadingCountriesProgressDialog;
	private ProgressDialog registeringProgressDialog;
	private SimpleDateFormat dateFormatter;
	private DatePickerDialog birthdayDatePickerDialog;
	
	//Registration fields
	private EditText usernameTextbox;
	private EditText passwordTextbox;
	private EditText emailTextbox;
	private EditText birthdayTextbox;
	private Spinner sexualitySpinner;
	private Spinner countrySpinner;
	private RadioGroup genderRadioSex;
	private EditText aboutMeTextbox;
	private CheckBox privacytermsCheckbox;
	private Button registerButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		//Keep the keyboard hidden when the activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		//Setup the birthday datepickerdialog
		SetupBirthdayDatePicker();
		//Get the countries from the service; until they load, the spinner has no country chosen
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		new GetCountries().execute();
		SetupSexualitySpinner();
		SetupAboutMeTextView();
		SetupPrivacyAndTermsUnderline();
		SetupRegistrationButton();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		//Clear focus on everything by focussing on the overall linear layout
		this.linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
		this.linearLayoutLabels.requestFocus();
		//Dismiss any progress dialogs still showing
		if (loadingCountriesProgressDialog != null)
			loadingCountriesProgressDialog.dismiss();
		if (registeringProgressDialog != null) 
			registeringProgressDialog.dismiss();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//Clear focus on everything by focussing on the overall linear layout
		this.linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
		this.linearLayoutLabels.requestFocus();
	}
	
	private void SetupBirthdayDatePicker(){
		dateFormatter = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
		this.birthdayTextbox = (EditText)findViewById(R.id.birthdayTextbox);
		//Disable the default keyboard from popping up
		this.birthdayTextbox.setInputType(InputType.TYPE_NULL);
		this.birthdayTextbox.requestFocus();
		this.birthdayTextbox.setOnClickListener(this);
        
		Calendar newCalendar = Calendar.getInstance();
		birthdayDatePickerDialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                birthdayTextbox.setText(dateFormatter.format(newDate.getTime()));
            }
		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		//Stop typing into the field
		birthdayTextbox.setKeyListener(null);    
	}
	
	private void SetupSexualitySpinner(){
		//Get the sexualities string array
		this.sexualities = this.getResources().getStringArray(R.array.sexualities_list);
		// Creating adapter for spinner
        final ArrayAdapter<String> sexualitiesDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.sexualities);
        // Drop down layout style - list view with radio button
        sexualitiesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Get a reference to the sexualitySpinner
        this.sexualitySpinner = (Spinner) this.findViewById(R.id.sexualitySpinner);
        //Link the string array and the spinner together
        this.sexualitySpinner.setAdapter(sexualitiesDataAdapter);
	}
	
	private void SetupAboutMeTextView(){
		EditText aboutMeTextbox = (EditText)findViewById(R.id.aboutmeTextbox);
		
		aboutMeTextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasfocus) {
	            if(hasfocus){
	            	//Use the focused background
	            	v.setBackgroundResource(R.drawable.bg_edittext_focused);
	            }
	            else{
	            	//Use the normal background
	            	v.setBackgroundResource(R.drawable.bg_edittext_normal);
	            }
	        }
	    });
		//Set the background at the start
		aboutMeTextbox.setBackgroundResource(R.drawable.bg_edittext_normal);
		//Set the hint text and the hint colour
		aboutMeTextbox.setHint(this.getResources().getString(R.string.aboutme_Hint));
		aboutMeTextbox.setHintTextColor(this.getResources().getColor(R.color.lightgrey));
	}
	
	private void SetupPrivacyAndTermsUnderline(){
		//Privacy textview
		this.privacyTextview = (TextView)findViewById(R.id.privacytermsTextViewTwo);
		this.privacyTextview.setPaintFlags(this.privacyTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.privacyTextview.setText(this.getResources().getString(R.string.privacyterms_TitleTwo));
		//Terms textview
		this.termsTextview = (TextView)findViewById(R.id.privacytermsTextViewFour);
		this.termsTextview.setPaintFlags(this.termsTextview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.termsTextview.setText(this.getResources().getString(R.string.privacyterms_TitleFour));
	}
	
	private void SetupRegistrationButton(){
		Button registerButton = (Button)this.findViewById(R.id.registerButton);
		//Set the onclick listener
		registerButton.setOnClickListener(this);
	}
	
	/*OnClick function to know which button was clicked
	 * */
	@Override
	public void onClick(View v) {
		
		 switch (v.getId()) {
		 	case R.id.birthdayTextbox:
		 		birthdayDatePickerDialog.show();
		 		break;
		 	case R.id.privacytermsTextViewTwo:
		 		//Make sure the keyboard doesn't pop up when opening the popup
		 		InputMethodManager privacyimm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 		privacyimm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 		//Open the privacy popup
			    this.openPrivacyPopup(v);
		          break;
		 	case R.id.privacytermsTextViewFour:
		 		//Make sure the keyboard doesn't pop up when opening the popup
		 		InputMethodManager termsimm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 		termsimm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 		//Open the terms popup
			    this.openTermsPopup(v);
		          break;
		 	case R.id.registerButton:
		 		InputMethodManager registerimm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 		registerimm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 		
		 		//Used to inflate the error dialog
		 		LayoutInflater inflater = (LayoutInflater) RegisterActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		 		//The generic keyword to reference to all errors
		 		String errorKeyword = this.getResources().getString(R.string.error_keyword);
		 		String errorBodyText; //Error body text
		 		
		 		//Access the textboxes 
		 		usernameTextbox = (EditText)findViewById(R.id.usernameTextbox);
				passwordTextbox = (EditText)findViewById(R.id.passwordTextbox);
				emailTextbox = (EditText)findViewById(R.id.emailTextbox);
				genderRadioSex = (RadioGroup)findViewById(R.id.genderRadioSex);
				aboutMeTextbox = (EditText)findViewById(R.id.aboutmeTextbox);
			    privacytermsCheckbox = (CheckBox)findViewById(R.id.privacytermsCheckbox);
				
				//Check that all fields are filled in, then if so, check if they conform to the conditions
				//Check username
				if (usernameTextbox.getText().toString().trim().matches("")) {
					//Nothing has been entered
					errorBodyText = this.getResources().getString(R.string.usernameempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				else if(usernameTextbox.getText().toString().length() < 5){
					//Something has been entered, but too short
					errorBodyText = this.getResources().getString(R.string.usernamelength_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check password
				else if(passwordTextbox.getText().toString().trim().matches("")) {
					//Nothing has been entered
					errorBodyText = this.getResources().getString(R.string.passwordempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				else if(passwordTextbox.getText().toString().length() < 5){
					//Something has been entered, but too short
					errorBodyText = this.getResources().getString(R.string.passwordlength_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check email
				else if(emailTextbox.getText().toString().trim().matches("")) {
					//Nothing has been entered
					errorBodyText = this.getResources().getString(R.string.emailempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				else if(!FunctionsAndExtensions.isEmailValid(emailTextbox.getText().toString())){
					//Something has been entered, but it doesn't conform to email syntax conditions
					errorBodyText = this.getResources().getString(R.string.emailvalidexpression_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check gender
				else if(genderRadioSex.getCheckedRadioButtonId() == View.NO_ID) {
					//No sex selected
					errorBodyText = this.getResources().getString(R.string.genderempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check birthday
				else if (birthdayTextbox.getText().toString().trim().matches("")) {
					//Nothing has been entered
					errorBodyText = this.getResources().getString(R.string.birthdayempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
			   //Check select country
			   else if (this.countrySpinner.getSelectedItemPosition() <= 0)
				{
					//Nothing has been selected
					errorBodyText = this.getResources().getString(R.string.countryempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check select sexuality
			   else if (this.sexualitySpinner.getSelectedItemPosition() == 0)
			   {
					//Nothing has been selected
					errorBodyText = this.getResources().getString(R.string.sexualityempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check aboutme
				else if(aboutMeTextbox.getText().toString().trim().matches("")) {
					//Nothing has been entered
					errorBodyText = this.getResources().getString(R.string.aboutmeempty_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				//Check checkbox
				else if (!privacytermsCheckbox.isChecked()) {
					errorBodyText = this.getResources().getString(R.string.privacyterms_Error);
					FunctionsAndExtensions.openErrorAlert(v, errorKeyword, errorBodyText, this, inflater);
				}
				else
				{
					//Register the user here
					new RegisterUser().execute();
				}
	   }
	}
	
	private void openPrivacyPopup(View v){
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Inflate the dialog layout xml
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dialogprivacy_layout, null, false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(inflatedView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		//Get a reference to Body textView
		this.privacyTextview = (TextView)dialog.findViewById(R.id.privacyTextview);
        //Set Body text
		this.privacyTextview.setText(Html.fromHtml(getString(R.string.privacy_BodyText)));
        
        //Close the popup when the close button is clicked
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
    	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        dialog.show();        
	}
	
	private void openTermsPopup(View v){
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Inflate the dialog layout xml
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dialogterms_layout, null, false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(inflatedView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		//Get a reference to Body textView
		this.termsTextview = (TextView)dialog.findViewById(R.id.termsTextview);
		//Set Body text
		this.termsTextview.setText(Html.fromHtml(getString(R.string.terms_BodyText)));
        
        //Close the popup when the close button is clicked
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
    	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        dialog.show();        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		boolean toReturn = true;
		
		//Up navigation pressed
		if(id == android.R.id.home)
		{
			// This ID represents the Home or Up button. In the case of this
		    // activity, the Up button is shown. Use NavUtils to allow users
		    // to navigate up one level in the application structure.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			
			//Check if this activity has been called from the ProfileDetailActivity, or from the LoginActivity
			Intent intent = getIntent();
			if (intent.getExtras() != null) {
			   String previousDestination = intent.getExtras().getString("previousDestination");
			   if (previousDestination.equals("ProfileDetailActivity")){
				   //Navigate back to the Profile Detail activity
				   upIntent = new Intent(this, ProfileDetailActivity.class);
			   }
			   else if (previousDestination.equals("LoginActivity")){
				   //Navigate back to the Login activity
				   upIntent = new Intent(this, LoginActivity.class);
			   }
			}
			
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		        // This activity is NOT part of this app's task, so create a new task
		        // when navigating up, with a synthesized back stack.
		        TaskStackBuilder.create(this)
		                // Add all of this activity's parents to the back stack
		                .addNextIntentWithParentStack(upIntent)
		                // Navigate up to the closest parent
		                .startActivities();
		        this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			    } 
			else {
					upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(upIntent);
					this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
		    
		}
		else if (id == R.id.action_home) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_reportabuse) {
			Intent intent = new Intent(this, ReportAbuseActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_contactus) {
			Intent intent = new Intent(this, ContactUsActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else {
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	
	/**
     * Get all the country names from the web service
     * */
    private class GetCountries extends AsyncTask<Void, Void, Void> {
        
		private String getCountriesExceptionMessage = "";
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Attempting to get countries from service
            RegisterActivity.this.loadingCountriesProgressDialog = new ProgressDialog(RegisterActivity.this);
            RegisterActivity.this.loadingCountriesProgressDialog.setMessage(RegisterActivity.this.getResources().getString(R.string.spinner_GeneralLoading));
            RegisterActivity.this.loadingCountriesProgressDialog.setCancelable(false);
            RegisterActivity.this.loadingCountriesProgressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
        	String getAllCountriesURL = "https://www.registration-service.example/api/country";
        	
        	ServiceHandler sh = new ServiceHandler();
        	//GET request
        	HttpResponse response = sh.makeServiceCall(getAllCountriesURL, 1);
        	try {
				if (response != null){
					//Get HTTP response content
					String jsonStr = EntityUtils.toString(response.getEntity());
					if (jsonStr != null) {
			        	try {
			        		//Add the default item to the countries ArrayList first
			        		countriesList.add(RegisterActivity.this.getResources().getString(R.string.countrySpinner_Label));
			        		//Get the JSONArray from the response string and, for each JSONOject, get the value of each key
			        		JSONArray countriesArray = new JSONArray(jsonStr);
			        		for(int n = 0; n < countriesArray.length(); n++){
			        			//Get each JSONObject
			        			JSONObject jsonObject = countriesArray.getJSONObject(n);
			        			countriesList.add(jsonObject.getString("Name"));
			        		}
			        	} catch (JSONException e) {
			        		getCountriesExceptionMessage = RegisterActivity.this.getResources().getString(R.string.getCountriesError);
			        	}
					}
					else {
						getCountriesExceptionMessage = RegisterActivity.this.getResources().getString(R.string.getCountriesError);
					}
				}
				else{
					getCountriesExceptionMessage = RegisterActivity.this.getResources().getString(R.string.getCountriesError);
				}
			} catch (IOException e) {
				getCountriesExceptionMessage = RegisterActivity.this.getResources().getString(R.string.getCountriesError);
			}
        	return null;
        }
         
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss the dialog after getting countries
            if (RegisterActivity.this.loadingCountriesProgressDialog.isShowing())
            	RegisterActivity.this.loadingCountriesProgressDialog.dismiss();
            
            if (getCountriesExceptionMessage != "") {
				View newCountriesErrorView = new View(RegisterActivity.this);
				LayoutInflater inflater = (LayoutInflater) RegisterActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = RegisterActivity.this.getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(newCountriesErrorView, errorKeyword, getCountriesExceptionMessage, RegisterActivity.this, inflater);
        	}
            else
            {
            	//Create adapter to put in list view
	    		ArrayAdapter<String> countriesDataAdapter =new ArrayAdapter<String>(RegisterActivity.this , android.R.layout.simple_spinner_item, countriesList);
				
				//Drop down layout style - list view with radio button
				countriesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				//Get a reference to the countrySpinner
				countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
				
				//Link the adapter and the spinner together
				countrySpinner.setAdapter(countriesDataAdapter);
            }
        }
	}
	
	private class RegisterUser extends AsyncTask<Void, Void, Void> {
        
		//The message to display if there are any exceptions thrown
		private String registerUserExceptionMessage = "";
		//JSONResult
		private HttpResponse registrationResponse;
		String jsonStr = null;
	   
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        registeringProgressDialog = new ProgressDialog(RegisterActivity.this);
            registeringProgressDialog.setMessage(RegisterActivity.this.getResources().getString(R.string.spinner_Registering));
            registeringProgressDialog.setCancelable(false);
            registeringProgressDialog.show();
	    }
	     
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	// Making a request to the registration service 
	    	String registerUserURL = "https://www.registration-service.example/api/account/register";
	    	
	        /* Call service handler class to make a http request */
	        ServiceHandler registerUserServiceHandler = new ServiceHandler();
	         
	        /* Name-value pair */
	        List<NameValuePair> registeringNameValuePairs = new ArrayList<NameValuePair>();
	        //Add usename
	        usernameTextbox = (EditText)findViewById(R.id.usernameTextbox);
	        registeringNameValuePairs.add(new BasicNameValuePair("Username", usernameTextbox.getText().toString()));
	        //Add password
	        passwordTextbox = (EditText)findViewById(R.id.passwordTextbox);
	        registeringNameValuePairs.add(new BasicNameValuePair("Password", passwordTextbox.getText().toString()));
	        //Add email
	        emailTextbox = (EditText)findViewById(R.id.emailTextbox);
	        registeringNameValuePairs.add(new BasicNameValuePair("Email", emailTextbox.getText().toString()));
	        //Add birthday
	        birthdayTextbox = (EditText)findViewById(R.id.birthdayTextbox);
	        registeringNameValuePairs.add(new BasicNameValuePair("DateOfBirth", birthdayTextbox.getText().toString()));
	        //Add gender
	        genderRadioSex = (RadioGroup)findViewById(R.id.genderRadioSex);
    		int selectedGender = genderRadioSex.getCheckedRadioButtonId();
            RadioButton genderRadiobutton = (RadioButton) findViewById(selectedGender);
	        registeringNameValuePairs.add(new BasicNameValuePair("Gender", genderRadiobutton.getText().toString()));
	        //Add country
			countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
			registeringNameValuePairs.add(new BasicNameValuePair("Country", countrySpinner.getSelectedItem().toString()));
			//Add sexuality
			sexualitySpinner = (Spinner) findViewById(R.id.sexualitySpinner);
			registeringNameValuePairs.add(new BasicNameValuePair("Sexuality", sexualitySpinner.getSelectedItem().toString()));
			//Add about me
	        aboutMeTextbox = (EditText)findViewById(R.id.aboutmeTextbox);
	        registeringNameValuePairs.add(new BasicNameValuePair("AboutMe", aboutMeTextbox.getText().toString()));
	         
	        //Making a request to url and getting response (POST)
	    	registrationResponse = registerUserServiceHandler.makeServiceCall(registerUserURL, 2, registeringNameValuePairs);
			try {
				int statusCode = registrationResponse.getStatusLine().getStatusCode();
				jsonStr = EntityUtils.toString(registrationResponse.getEntity());
				if (jsonStr != null)
				{
					//Attempt to create a JSON object from the response we got
					if ((statusCode >= 200) && (statusCode < 300))
				    {
						//Success, handle accordingly by getting the token and storing in shared prefs
						//////// Extract the values from JSON first
						JSONObject jsonObj = new JSONObject(jsonStr);
						String tokenString = jsonObj.getString("Token");
						//These were the values sent up, and validated
					    final String usernameString = usernameTextbox.getText().toString();
					    //Create a shared preference object to remember the token and username so the user doesn't have to constantly log in and out; the password is not kept on the device
					    final String SMOOSHU_PREFERENCES = "SmooshuData";
						SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
								SMOOSHU_PREFERENCES, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("Token", tokenString);
						editor.putString("Username", usernameString);
						editor.commit();
				    }
					else if (statusCode == 403)
				    {
				    	//Forbidden - registration has failed due to an error
				    	JSONObject jsonObj = new JSONObject(jsonStr);
				    	//ErrorMessage validation
				    	registerUserExceptionMessage = jsonObj.getString("Message");
				    	if (registerUserExceptionMessage.contains("The username you have chosen is taken")){
				    		registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserErrorUsernameTaken);
				    	}
				    	else if (registerUserExceptionMessage.contains("Your username can not be the same as your password")){
				    		registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserErrorUserAndPassSame);
				    	}
				    	else if (registerUserExceptionMessage.contains("The email address you have chosen is taken")){
				    		registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserErrorEmailTaken);
				    	}
				    	else if (registerUserExceptionMessage.contains("You must be 18")){
				    		registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserErrorAge);
				    	}
				    	else
				    		registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserError);
				    }
					else
					{
						//Unknown error
						registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserError);
					}			
				}
				else{
					//No content returned
					registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserError);
				}
			}
			catch (Exception e) {
				//Users input was fine, but an exception was caught elsewhere
				registerUserExceptionMessage = RegisterActivity.this.getResources().getString(R.string.registerUserError);
			}	
			return null;
	    }
	     
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // dismiss the dialog
	        if (registeringProgressDialog.isShowing())
        	registeringProgressDialog.dismiss();
	        if (registerUserExceptionMessage != "") {
				View newRegistrationErrorView = new View(RegisterActivity.this);
				LayoutInflater inflater = (LayoutInflater) RegisterActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = RegisterActivity.this.getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(newRegistrationErrorView, errorKeyword, registerUserExceptionMessage, RegisterActivity.this, inflater);
			}
			else {
				Intent intent = new Intent(RegisterActivity.this, MembersHomeActivity.class);
				startActivity(intent);
				RegisterActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
	    }
	}
}
