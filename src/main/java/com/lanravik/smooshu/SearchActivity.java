/*
 * Builds a search form of gender radio buttons and age, country and sexuality spinners, then packs
 * the choices into a Search passed to HomeActivity. onCreate fills both age spinners locally and
 * starts GetCountries, which fetches country names off the main thread behind a blocking progress
 * dialog. It then fills sexuality from a resource and wires up the search button. The two age
 * spinners' listeners check each other so that a minimum never stays above a chosen maximum. When
 * the search is built, position 0 of each spinner is read as no filter, and the options menu
 * routes home according to whether a username is saved, or opens the report-abuse and contact
 * screens.
 */
package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the search button, and onClick dispatches on the clicked
 * view's id.
 */
public class SearchActivity extends ActionBarActivity implements View.OnClickListener {

	private RadioGroup genderRadioSex;
	private Spinner minimumageSpinner;
	private Spinner maximumageSpinner;
	private Spinner countrySpinner;
	private Spinner sexualitySpinner;
	/**
	 * Created in GetCountries.onPreExecute and stays null until the task starts; it is dismissed
	 * when the task ends or in onPause.
	 */
	private ProgressDialog loadingCountriesProgressDialog;
	ArrayList<String> minimumAgesList = new ArrayList<String>();
	ArrayList<String> maximumAgesList = new ArrayList<String>();
	/**
	 * Filled by GetCountries on a worker thread and handed to an adapter only in onPostExecute on
	 * the UI thread; index 0 holds the label string, not a country.
	 */
	ArrayList<String> countriesList = new ArrayList<String>();
	private String[] sexualities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search);
		
		SetupMinimumAgeSpinner();
		SetupMaximumAgeSpinner();	
		
		// Until this task succeeds, the country spinner has no adapter.
		new GetCountries().execute();
		
		SetupSexualitySpinner();
		SetupSearchButton();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Dismissing here keeps the dialog from outliving a paused activity; onPostExecute then
		// finds it not showing and skips its own dismiss.
		if(loadingCountriesProgressDialog != null)
			loadingCountriesProgressDialog.dismiss();		
	}
	
	private void SetupMinimumAgeSpinner() {
		// Positions 0 to 81 map to ages 18 to 99, so position 0 is the lowest age, which onClick
		// sends as no minimum.
		for (Integer i = 18; i < 100; i++) {
			minimumAgesList.add(i.toString());
	    }	 	
	    ArrayAdapter<String> minimumAgesDataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, minimumAgesList);
	    minimumAgesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minimumageSpinner = (Spinner) findViewById(R.id.minimumageSpinner);
		minimumageSpinner.setAdapter(minimumAgesDataAdapter);
		
		minimumageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

				String minimumAgeSelected = minimumageSpinner.getItemAtPosition(position).toString();
				Integer minimumAgeInteger = Integer.parseInt(minimumAgeSelected);
								
				maximumageSpinner = (Spinner) findViewById(R.id.maximumageSpinner);
				
				// A maximum at position 0 is 99, which no minimum can exceed, so the comparison
				// runs only when a narrower maximum is set.
				if(maximumageSpinner.getSelectedItemPosition() != 0)
				{					
					Integer maximumAgeInteger = Integer.parseInt(maximumageSpinner.getSelectedItem().toString());
					
					// Example: with a maximum of 30, picking a minimum of 40 gives 40 > 30, so the
					// minimum snaps back to 18 and an alert explains why.
					if (minimumAgeInteger > maximumAgeInteger) {
						
						// Position 0 is 18; if this reselection fires the listener again, 18
						// cannot exceed any maximum, so no second alert follows.
						minimumageSpinner.setSelection(0);
						//Open dialog with error
						View newMinimumAgeError = new View(SearchActivity.this);						
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						String errorKeyword = getResources().getString(R.string.error_keyword);
						FunctionsAndExtensions.openErrorAlert(newMinimumAgeError, errorKeyword, getResources().getString(R.string.minimumAgeError), SearchActivity.this, inflater);				
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}	
	
	private void SetupMaximumAgeSpinner() {
		// Runs from 99 down to 18, the reverse of the minimum list, so position 0 is the highest
		// age and is sent as no maximum.
		for (Integer i = 99; i > 17; i--) {
			maximumAgesList.add(i.toString());
	    }
	    
	    ArrayAdapter<String> maximumAgesDataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, maximumAgesList);
	    maximumAgesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maximumageSpinner = (Spinner) findViewById(R.id.maximumageSpinner);
		maximumageSpinner.setAdapter(maximumAgesDataAdapter);
		
		maximumageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

				String maximumAgeSelected = maximumageSpinner.getItemAtPosition(position).toString();
				Integer maximumAgeInteger = Integer.parseInt(maximumAgeSelected);
				minimumageSpinner = (Spinner) findViewById(R.id.minimumageSpinner);
				
				// Mirrors the minimum check: a minimum at position 0 is 18, and no maximum falls
				// below it.
				if(minimumageSpinner.getSelectedItemPosition() != 0)
				{					
					Integer minimumAgeInteger = Integer.parseInt(minimumageSpinner.getSelectedItem().toString());				
				
					if (maximumAgeInteger < minimumAgeInteger){
						
						// Position 0 here is 99, so the reset maximum always passes the check.
						maximumageSpinner.setSelection(0);
						
						//Open dialog with error
						View newMaximumAgeError = new View(SearchActivity.this);						
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						String errorKeyword = getResources().getString(R.string.error_keyword);
						FunctionsAndExtensions.openErrorAlert(newMaximumAgeError, errorKeyword, getResources().getString(R.string.maximumAgeError), SearchActivity.this, inflater);				
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	private void SetupSexualitySpinner(){
		// onClick treats the first entry of this array as no sexuality filter.
		sexualities = getResources().getStringArray(R.array.sexualities_list);
	    
	    ArrayAdapter<String> sexualitiesDataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, sexualities);
	    sexualitiesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sexualitySpinner = (Spinner) findViewById(R.id.sexualitySpinner);
	    sexualitySpinner.setAdapter(sexualitiesDataAdapter);
	}
	
	/**
	 * Runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker thread;
	 * failure is reported through getCountriesExceptionMessage, because the result is always null.
	 */
	private class GetCountries extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Stays empty on success; each failing step stores the getCountriesError string here.
		 */
		private String getCountriesExceptionMessage = "";
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    loadingCountriesProgressDialog = new ProgressDialog(SearchActivity.this);
		    loadingCountriesProgressDialog.setMessage("Please wait while loading...");
		    // The dialog is not cancelable, so the form stays blocked until onPostExecute or
		    // onPause dismisses it.
		    loadingCountriesProgressDialog.setCancelable(false);
		    loadingCountriesProgressDialog.show();
		}		
		
		@Override
		protected Void doInBackground(Void... params) {
			
			HttpResponse countriesHttpResponse = null;
			String getAllCountriesURL = "https://www.matchsite.example/api/country";
			ServiceHandler readCountriesServiceHandler = new ServiceHandler();
			countriesHttpResponse = readCountriesServiceHandler.makeServiceCall(getAllCountriesURL, 1);			
			
			String jsonStr;
			
			try {			
				// A null response, a null body, an IOException while reading and a JSONException
				// while parsing all set the same error message.
				if(countriesHttpResponse == null)
					getCountriesExceptionMessage = getResources().getString(R.string.getCountriesError);
				else {
					jsonStr = EntityUtils.toString(countriesHttpResponse.getEntity());
				
					if(jsonStr != null){	
						try {
							// Added first so that the label sits at position 0, which onClick
							// skips when reading the country.
							countriesList.add(getResources().getString(R.string.countrySpinner_Label));
							
							// Expects a JSON array of objects that each have a Name string; one
							// object without Name throws and sends the whole load to the error
							// branch.
							JSONArray countriesArray = new JSONArray(jsonStr);
						
							for (int n = 0; n < countriesArray.length(); n++) {
			
								JSONObject jsonObject = countriesArray.getJSONObject(n);
								
								String countryName = jsonObject.getString("Name");
								
								countriesList.add(countryName);
							}					
						} catch (JSONException e) {
							getCountriesExceptionMessage = getResources().getString(R.string.getCountriesError);
						}
					}
					else {
						getCountriesExceptionMessage = getResources().getString(R.string.getCountriesError);
					}			
				}
			} catch (IOException e) {
				getCountriesExceptionMessage = getResources().getString(R.string.getCountriesError);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Dismiss the progress dialog
		    if (loadingCountriesProgressDialog.isShowing())
		    	loadingCountriesProgressDialog.dismiss();		    	
			  
		    // On error no adapter is set, even if some names were added before parsing failed.
		    if(getCountriesExceptionMessage != ""){
		    	
				// Show an error
				View newCountriesErrorView = new View(SearchActivity.this);						
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				FunctionsAndExtensions.openErrorAlert(newCountriesErrorView, errorKeyword, getCountriesExceptionMessage, SearchActivity.this, inflater);				
		    }
		    else {
		    	ArrayAdapter<String> countriesDataAdapter = new ArrayAdapter<String>(SearchActivity.this,android.R.layout.simple_spinner_item, countriesList);
				countriesDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
				countrySpinner = (Spinner) findViewById(R.id.countrySpinner);			
				countrySpinner.setAdapter(countriesDataAdapter);		
		    }					    
		}
	}
	
	private void SetupSearchButton(){
		Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.searchButton:
			String genderName = "";
	
			genderRadioSex = (RadioGroup) findViewById(R.id.genderRadioSex); 
	        int selectedGender = genderRadioSex.getCheckedRadioButtonId();
	        
	        // If nothing is checked, genderName stays empty; otherwise the checked button's
	        // visible text is sent.
	        if (selectedGender != View.NO_ID) {
	        	RadioButton genderRadiobutton = (RadioButton) findViewById(selectedGender);
	        	genderName = genderRadiobutton.getText().toString();
	        }
	        	
	        String minimumAge = "";     
	        minimumageSpinner = (Spinner) findViewById(R.id.minimumageSpinner);
	        
	        // Here and for the maximum below, position 0 (18 or 99) is sent as an empty string,
	        // which is the widest range anyway.
	        if(minimumageSpinner.getSelectedItemPosition() != 0)
	        	minimumAge = minimumageSpinner.getSelectedItem().toString();
	        
	        String maximumAge = "";        
	        maximumageSpinner = (Spinner) findViewById(R.id.maximumageSpinner);
	        
	        if(maximumageSpinner.getSelectedItemPosition() != 0)
	        	maximumAge = maximumageSpinner.getSelectedItem().toString();
	        
        	String country = "";   
	        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
	        
	        // With no countries loaded the spinner has no adapter and no position (-1), so any country is searched.
	        if(countrySpinner.getSelectedItemPosition() > 0)
	        	country = countrySpinner.getSelectedItem().toString();
	        
	        String sexuality = "";	
	        sexualitySpinner = (Spinner) findViewById(R.id.sexualitySpinner);
	        
	        // Same rule as the ages: the first sexuality entry sends an empty filter.
	        if(sexualitySpinner.getSelectedItemPosition() != 0)
	        	sexuality = sexualitySpinner.getSelectedItem().toString();
	        	
	        // putExtra accepts this object only because Search is Serializable or Parcelable;
	        // every field is a string, the page number starts at "1", and the size comes from a
	        // resource.
	        Search search = new Search();	        
	        search.genderName = genderName;
	        search.minimumAge = minimumAge;
	        search.maximumAge = maximumAge;
	        search.sexualityName = sexuality;
	        search.countryName = country;
	        search.pageNumber = "1";
	        search.pageSize = getResources().getString(R.string.page_size);
	        
	        // HomeActivity receives the criteria under the "search" key.
	        Intent intent = new Intent(this, HomeActivity.class);
	        intent.putExtra("search", search);
	        startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			
			break;
		default:
			break;
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean toReturn;
		if (id == android.R.id.home || id == R.id.action_home) {
			
			// A saved Username in the private SmooshuData preferences marks a logged-in member;
			// when it is absent the null default sends the user to the public home screen.
			String CurrentLoggedInUsername = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE).getString("Username", null);
			
			if(CurrentLoggedInUsername == null) {
				//Load HomeActivity
				Intent intent = new Intent(this, HomeActivity.class);
		        startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);					
			}
			else {
				//Load MembersHomeActivity
				Intent intent = new Intent(this, MembersHomeActivity.class);
		        startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
			toReturn = true;			
		}
		else if (id == R.id.action_reportabuse){
			Intent intent = new Intent(this, ReportAbuseActivity.class);
	        startActivity(intent);	
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);			
			
			toReturn = true;	
		}
		else if (id == R.id.action_contactus){
			Intent intent = new Intent(this, ContactUsActivity.class);
	        startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);			
			
			toReturn = true;
		}
		else {
			// Ids not handled here go to the superclass, which decides the return value.
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
}
