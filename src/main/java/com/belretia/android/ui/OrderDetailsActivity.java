/*
 * Lets the user review and complete a taxi order whose pickup point arrives as a
 * GeoCoder.GeoCoderResult in the "geo" intent extra, and returns that same object, updated, under
 * the same key with RESULT_OK. The pickup fields are prefilled from it, and the destination field
 * queries Google Places autocomplete within a box around the pickup, ranking answers by the
 * pickup's city and region. Picking a destination stores its description and asks ApiFacade for a
 * cost estimate, shown in txtSumm. The time button opens a picker whose choice is written to the
 * result's time, where 0 or any past moment is shown as the time_now label.
 */
package com.belretia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.belretia.android.R;
import com.belretia.android.network.ApiFacade;
import com.belretia.android.network.GeoCoder;
import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OrderDetailsActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

	EditText txtStreet;
	EditText txtHouse;
	EditText txtCorpus;
	EditText txtEntrance;
	/**
	 * Shared state: read from the intent in onCreate, changed by the time picker and the request
	 * button, and sent back as the activity result. It must be present in the "geo" extra, since
	 * onCreate dereferences it at once.
	 */
	private GeoCoder.GeoCoderResult geoCoderResult;
	TextView txtSumm;

	/**
	 * Full description of the last picked prediction. It stays empty if none was picked, in which
	 * case the empty string is returned as the destination and no cost is requested.
	 */
	String destination = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details);
		txtStreet = (EditText) findViewById(R.id.txtStreet);
		txtHouse = (EditText) findViewById(R.id.txtHouse);
		txtCorpus = (EditText) findViewById(R.id.txtCorpus);
		txtEntrance = (EditText) findViewById(R.id.txtEntrance);

		txtSumm = (TextView) findViewById(R.id.txtSumm);

		geoCoderResult = (GeoCoder.GeoCoderResult) getIntent().getSerializableExtra("geo");

		// Falls back to the geocoder's whole address line when no separate street was found, that
		// is when street is null or empty.
		txtStreet
				.setText(geoCoderResult.street != null && !geoCoderResult.street.isEmpty() ? geoCoderResult
						.street : geoCoderResult.addressLine);
		txtHouse.setText(geoCoderResult.house);

		// enableAutoManage ties connecting and disconnecting the client to this activity's
		// lifecycle and reports failures to onConnectionFailed; autocomplete queries made before
		// it connects return nothing.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, 0, this).addApi(Places.GEO_DATA_API)
				.build();
		mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.txtDestination);
		mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
		// Half-width of the search box in degrees: for a pickup at 55.0, 37.0 the bounds run from
		// 53.0, 35.0 to 57.0, 39.0.
		int ditance = 2;
		mAdapter = new PlaceAutocompleteAdapter(
				this,
				mGoogleApiClient,
				new LatLngBounds(new LatLng(geoCoderResult.lat - ditance,
						geoCoderResult.lon - ditance), new LatLng(geoCoderResult.lat
						+ ditance, geoCoderResult.lon + ditance)), null);
		mAutocompleteView.setAdapter(mAdapter);

		findViewById(R.id.btnRequestCar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Copies every editable field into the shared result before returning it,
						// so the caller sees the text as edited rather than as prefilled;
						// destination is the untrimmed description.
						Intent result = new Intent();
						geoCoderResult.street = txtStreet.getText().toString();
						geoCoderResult.house = txtHouse.getText().toString();
						geoCoderResult.entrance = txtEntrance.getText().toString();
						geoCoderResult.corpus = txtCorpus.getText().toString();
						geoCoderResult.destination = destination;
						geoCoderResult.needChild = ((CheckBox) findViewById(R.id.chChild))
								.isChecked();
						geoCoderResult.nosmoking = ((CheckBox) findViewById(R.id.chNoSmoke))
								.isChecked();
						geoCoderResult.condition = ((CheckBox) findViewById(R.id.chConditioner))
								.isChecked();

						result.putExtra("geo", geoCoderResult);
						setResult(RESULT_OK, result);
						finish();

					}
				});

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.btnTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTime();
			}
		});

		// Sets the button label from the time already in the result, before any pick is made.
		formatOrderTime();
	}

	/**
	 * The picker's callback builds the chosen moment from the current clock, moving one day ahead
	 * when the picker's day value is not 0, then setting hour and minute while seconds stay as
	 * they are now.
	 */
	private void selectTime() {
		DatePickerPopWin pickerPopWin = new DatePickerPopWin.Builder(this,
				new DatePickerPopWin.OnDatePickedListener() {
					@Override
					public void onDatePickCompleted(int dayOfMonth, int hours, int mins, String dateDesc) {
						Log.d("tag", "time");
						Calendar calendar = Calendar.getInstance();
						// Any non-zero day value adds exactly one day, so only today or tomorrow
						// can result.
						if (dayOfMonth != 0) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
						}
						calendar.set(Calendar.HOUR_OF_DAY, hours);
						calendar.set(Calendar.MINUTE, mins);
						Date date = calendar.getTime();
						long time = date.getTime();
						// A moment already past becomes 0. Example at 15:00: day 0 with 14:30
						// gives 0, shown as the time_now label; day 1 with 14:30 gives tomorrow at
						// 14:30.
						if(time < new Date().getTime()){
							time = 0;
						}
						Log.d("tag", "" + time);
						geoCoderResult.time = time;
						formatOrderTime();
					}
				}).build();

		pickerPopWin.showPopWin(this);

	}

	/**
	 * Labels the time button with the pattern dd.MM HH:mm, unless the stored time is before now,
	 * which includes 0, and then shows the time_now string instead.
	 */
	private void formatOrderTime(){
		Button btnOrderTime = (Button) findViewById(R.id.btnTime);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
		Date date = new Date(geoCoderResult.time);
		btnOrderTime.setText(simpleDateFormat.format(date));
		if(date.getTime() < new Date().getTime()){
			btnOrderTime.setText(R.string.time_now);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen without setResult, so the caller gets RESULT_CANCELED and
		// the edits are dropped; the item still goes on to the superclass.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected GoogleApiClient mGoogleApiClient;

	private PlaceAutocompleteAdapter mAdapter;

	private AutoCompleteTextView mAutocompleteView;



	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Scores 1 when the text contains a comma and space followed by the pickup city;
	 * performFiltering uses it to pull same-city predictions to the top.
	 */
	private int hasCity(String text){
		return text.contains(", " + geoCoderResult.city) ? 1 : 0;
	}

	/**
	 * Scores 2 when the region follows a comma and space; the sort in getFilter puts a score of 2
	 * before 0.
	 */
	private int hasRegion(String text){
		return text.contains(", " + geoCoderResult.region) ? 2 : 0;
	}

	/**
	 * Cuts a description at the first city mark or, when the city is absent, at the region mark.
	 * Example with city Springfield: "Main St 5, Springfield, Country" becomes "Main St 5". Text
	 * with neither mark stays whole.
	 */
	private String filterCity(String text){
		if(text.contains(", " + geoCoderResult.city)){
			text = text.substring(0, text.indexOf(", " + geoCoderResult.city));
		} else if(text.contains(", " + geoCoderResult.region)){
			text = text.substring(0, text.indexOf(", " + geoCoderResult.region));
		}
		return text;
	}

	/**
	 * Keeps its own list instead of ArrayAdapter's storage, so getCount, getItem and getView all
	 * read mResultList, which only publishResults replaces.
	 */
	public class PlaceAutocompleteAdapter extends
			ArrayAdapter<AutocompletePrediction> implements Filterable {
		private static final String TAG = "PlaceAutocompleteAdapter";

		private GoogleApiClient mGoogleApiClient;

		private ArrayList<AutocompletePrediction> mResultList;

		private LatLngBounds mBounds;

		private AutocompleteFilter mPlaceFilter;

		public PlaceAutocompleteAdapter(Context context,
										GoogleApiClient googleApiClient, LatLngBounds bounds,
										AutocompleteFilter filter) {
			super(context, android.R.layout.simple_expandable_list_item_1,
					android.R.id.text1);
			mGoogleApiClient = googleApiClient;
			mBounds = bounds;
			mPlaceFilter = filter;
		}

		public void setBounds(LatLngBounds bounds) {
			mBounds = bounds;
		}

		@Override
		public int getCount() {
			// Zero until the first filter result is published; getItem has no such guard and must
			// only be called for positions below this count.
			return mResultList == null ? 0 : mResultList.size();
		}

		@Override
		public AutocompletePrediction getItem(int position) {
			return mResultList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class fills text1 from the item's toString, and that text is then
			// overwritten with the description cut by filterCity.
			View row = super.getView(position, convertView, parent);

			AutocompletePrediction item = getItem(position);

			TextView textView1 = (TextView) row.findViewById(android.R.id.text1);

			String text = filterCity(item.getDescription());

			textView1.setText(text);
			return row;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					if (constraint != null) {
						// Built here on the filter thread; the list that the screen reads changes in publishResults
						ArrayList<AutocompletePrediction> resultList = getAutocomplete(constraint);
						// A null from getAutocomplete (client not connected or a failed request)
						// becomes an empty list, which publishes a count of 0.
						if (resultList == null)
							resultList = new ArrayList<>();
						// Predictions in the current city go first, the rest are ordered by region, those in it first
						ArrayList<AutocompletePrediction> withCity = new ArrayList<>();
						ArrayList<AutocompletePrediction> without = new ArrayList<>();
						for(AutocompletePrediction item : resultList){
							if(hasCity(item.getDescription()) > 0){
								withCity.add(item);
							} else{
								without.add(item);
							}
						}
						// Descending by region score, and Collections.sort is stable, so equal
						// scores keep the API's order. Example: region 2 against none 0 returns 0
						// - 2 = -2, which puts the region match first.
						Collections.sort(without, new Comparator<AutocompletePrediction>() {
							@Override
							public int compare(AutocompletePrediction lhs, AutocompletePrediction rhs) {
								int one = hasRegion(lhs.getDescription());
								int two = hasRegion(rhs.getDescription());
								return two - one;
							}
						});
						// withCity is reused as the final list, giving the order: city matches,
						// then region matches, then the rest.
						resultList = withCity;
						resultList.addAll(without);
						if (resultList != null) {
							results.values = resultList;
							results.count = resultList.size();
						}
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint,
											  FilterResults results) {
					// Runs on the main thread. Without values the old list is kept, and a count of
					// 0 invalidates the view instead of refreshing it.
					if (results != null && results.values != null)
						mResultList = (ArrayList<AutocompletePrediction>) results.values;
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					if (resultValue instanceof AutocompletePrediction) {
						return filterCity(((AutocompletePrediction) resultValue)
								.getDescription());
					} else {
						return super.convertResultToString(resultValue);
					}
				}
			};
			return filter;
		}

		/**
		 * Sends two queries inside mBounds, first the input prefixed with the pickup city, then
		 * the input alone, and appends the second list to the first. Nothing removes a place
		 * returned by both, so it can appear twice. Each wait blocks for up to 60 seconds. A
		 * failure of either query, or a client not yet connected, returns null and drops any list
		 * already built.
		 */
		private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
			if (mGoogleApiClient.isConnected()) {

				PendingResult<AutocompletePredictionBuffer> results =
						Places.GeoDataApi
								.getAutocompletePredictions(mGoogleApiClient, geoCoderResult.city + " " + constraint.toString(),
										mBounds, mPlaceFilter);


				// Wait for predictions, set the timeout.
				AutocompletePredictionBuffer autocompletePredictions = results
						.await(60, TimeUnit.SECONDS);
				final Status status = autocompletePredictions.getStatus();
				if (!status.isSuccess()) {
					Toast.makeText(getContext(), "Error contacting API: " + status.toString(),
							Toast.LENGTH_SHORT).show();
					autocompletePredictions.release();
					return null;
				}

				// freezeAndClose copies the predictions into a plain list and closes the buffer,
				// so the items stay usable after it is gone.
				ArrayList<AutocompletePrediction> resultList = DataBufferUtils.freezeAndClose(autocompletePredictions);

				PendingResult<AutocompletePredictionBuffer> anotherResult =
						Places.GeoDataApi
								.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
										mBounds, mPlaceFilter);


				// Wait for predictions, set the timeout.
				AutocompletePredictionBuffer anotherPredictions = anotherResult
						.await(60, TimeUnit.SECONDS);
				final Status anotherStatus = anotherPredictions.getStatus();
				if (!anotherStatus.isSuccess()) {
					Toast.makeText(getContext(), "Error contacting API: " + anotherStatus.toString(),
							Toast.LENGTH_SHORT).show();
					anotherPredictions.release();
					return null;
				}

				ArrayList<AutocompletePrediction> moreList = DataBufferUtils.freezeAndClose(anotherPredictions);
				resultList.addAll(moreList);
				return resultList;
			}
			return null;
		}
	}

	/**
	 * Requests the chosen place's details, stores the untrimmed description as the destination and
	 * asks for a price.
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AutocompletePrediction item = mAdapter.getItem(position);
			final String placeId = item.getPlaceId();
			final String primaryText = item.getDescription();

			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
					.getPlaceById(mGoogleApiClient, placeId);
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

			filterCity(primaryText);

			destination = item.getDescription();
			calcSumm();
		}
	};

	/**
	 * The PlaceBuffer is released on both the failure and the success path, since it holds its
	 * data until released.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
			= new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			if (!places.getStatus().isSuccess()) {
				places.release();
				return;
			}
			places.get(0);

			places.release();
		}
	};

	/**
	 * Hides the keyboard, then requests a price from the pickup coordinates, the auto field and
	 * the destination text, with the remaining arguments empty or false. Nothing is sent while no
	 * destination is chosen.
	 */
	private void calcSumm() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		if(destination == null || destination.isEmpty()){
			return;
		}

		ApiFacade.getInstance().getCalcCost(geoCoderResult.lat, geoCoderResult.lon, String.valueOf(geoCoderResult.auto), "", "", "", "", "", destination, "", false, false, false, new ApiFacade.APIListener() {
			@Override
			public void onResult(JsonObject object) {
				Log.d("tag", object.toString());
				try {
					// The cost is truncated, not rounded: 349.9 becomes "349 " plus the rubles
					// sign. A reply without a numeric cost throws here, is logged, and leaves
					// txtSumm as it was.
					txtSumm.setText((int) object.get("cost").getAsDouble() + " " + getString(R.string.sign_rubles));
					txtSumm.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onError(Exception error, JsonObject result) {
			}
		});
	}
}
