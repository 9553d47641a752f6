/*
 * Lets the user pick a spot on a map, tag it with an entry from a spinner and post it as JSON to a
 * remote service. onCreate fills the spinner, centres the map on coordinates passed in the
 * launching intent, and wires a map-tap listener and two buttons. Each tap stores its coordinates
 * in the lat and log fields and redraws a single marker. The OK button reads those fields and the
 * spinner choice, then starts sendNewPoint, which reads the same fields again on a background
 * thread. Replies come back as toasts posted to the UI thread.
 */
package com.jc.multibancosportugal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class MapPicker extends Activity{
	//Google Maps
	GoogleMap mapview;
	
	//Valores 
	private double lat=0;
	/**
	 * lat and this field start at 0 and change only in the map-tap listener. The OK handler treats
	 * 0 in either as no point chosen, and sendNewPoint reads both off the UI thread.
	 */
	private double log=0;
	Spinner lista;
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_picker);
		// Entry 0 is the localized prompt string. The OK handler compares the selection with the
		// same resource, so leaving the spinner on the prompt blocks sending. Every other entry is
		// sent as it stands as the notas value.
		List<String> bancos = new Vector<String>();
		bancos.add(getResources().getString(R.string.selecione_banco));
		bancos.add("Multibanco");
		bancos.add("BPI");
		bancos.add("NOVOBANCO");
		bancos.add("CGD");
		bancos.add("Montepio");
		bancos.add("MILLENIUMBCP");
		bancos.add("CREDITOAGRICOLA");
		bancos.add("SANTANDER");
		bancos.add("BANCOPOPULAR");
		
		lista = (Spinner)findViewById(R.id.spinner1);

	    
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	    		android.R.layout.simple_spinner_item, bancos);


	    dataAdapter
	      .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


	    lista.setAdapter(dataAdapter);

		// A boolean resource decides the orientation: true locks portrait, and anything else
		// forces landscape.
		if(getResources().getBoolean(R.bool.portrait_only)){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else{
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }

		// All work that depends on the intent extras or the map fragment sits in this try. Any
		// exception is reported through LoadingActivity.sendError, a toast is shown and the screen
		// closes.
		try {
			// If the intent carries no extras, b is null and the next line throws into the catch
			// below. A missing key instead yields 0.0.
			Bundle b = getIntent().getExtras();
			double latitude = b.getDouble("lat");
			double longitude = b.getDouble("log");

			Log.i("latitude ->"+latitude,"longitude-> "+longitude);

			
			mapview = ((MapFragment)getFragmentManager().findFragmentById(R.id.mapview2)).getMap();
			
			LatLng user_pos = new LatLng(latitude, longitude);
			
			// Centres the camera on the passed position at zoom level 15 before any tap happens.
			mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(user_pos, 15));

			mapview.setOnMapClickListener(new OnMapClickListener(){

				@Override
				public void onMapClick(LatLng point) {
					lat=point.latitude;
					log=point.longitude;
					LatLng click_pos = new LatLng(lat, log);
					
					// Clearing first keeps at most one marker on the map, so the shown marker
					// matches the stored lat and log.
					mapview.clear();
					
					mapview.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mb1)).position(click_pos));
					
				}
				
			});
			
			Button btnClose = (Button)findViewById(R.id.btnX);
			Button btnOk = (Button)findViewById(R.id.btnOK);
			
			btnClose.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					MapPicker.this.finish();
					
				}
				
			});
			
			btnOk.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The point is checked before the spinner, so with neither chosen only the
					// point toast appears.
					if(lat==0||log==0){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_point_not_selected), Toast.LENGTH_LONG).show();
					}else{
						if(String.valueOf(lista.getSelectedItem()).equals(getResources().getString(R.string.selecione_banco))){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.selecione_banco),Toast.LENGTH_LONG).show();
						}else{
							// The spinner text becomes vals[0], while lat and log are read from
							// the outer fields. finish is called right after execute, so the
							// result toast comes from the task after the screen has begun closing.
							new sendNewPoint().execute(String.valueOf(lista.getSelectedItem()));
							MapPicker.this.finish();
							

						}

						
					}
					
				}
				
			});

		}catch(Exception e){
			new LoadingActivity.sendError().execute(Log.getStackTraceString(e));
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroCreateNewpoint), Toast.LENGTH_LONG).show();
			finish();
		}
		

	}
	/**
	 * Builds a JSON body with lat, log and notas, posts it with connect and read timeouts of 3000
	 * ms, and maps the reply to a toast. Only a connect timeout gets the no-internet message. A
	 * read timeout or any other failure lands in the generic catch, which reports through
	 * sendError before the error toast.
	 */
	private class sendNewPoint extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... vals) {
			
			//Parâmetros de Conexão
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			//Client
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			
			JSONObject json = new JSONObject();
			try {
				// The path is appended directly to LoadingActivity.IP, so IP needs a trailing
				// slash for the URL to join correctly.
				String url = LoadingActivity.IP+"services/v1/mbpt/insertPoint" ; 
				json.put("lat", lat);
				json.put("log", log);
				json.put("notas", vals[0]);
				
				HttpPost post = new HttpPost(url);
				
				post.setHeader("Content-type", "application/json");
				
				// No charset is passed here, so the entity uses the library's default charset,
				// unlike the UTF-8 entity in Sugestao.
				StringEntity se = new StringEntity(json.toString()); 
				
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				
				post.setEntity(se);

				HttpResponse response = httpclient.execute(post);
				
				
				
				// Only a non-null response is read. If it is null, the task ends without any
				// toast.
				if(response != null)
				{
					InputStream in = response.getEntity().getContent(); 
					String ret = LoadingActivity.convertStreamToString(in);
					// Only a body equal to "ok" after removing newlines counts as success. Any
					// other reply shows the error.
					if(ret.replaceAll("\\n", "").equals("ok")){
						runOnUiThread(new Runnable(){

				            public void run() {
				            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_multibancoenviado), Toast.LENGTH_LONG).show();
								MapPicker.this.finish();
								
				            }

							});
					}else{
						runOnUiThread(new Runnable(){

				            public void run() {
				               Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroenviarmb), Toast.LENGTH_LONG).show();
				            }

							});
					}
				}

			} catch (ConnectTimeoutException e) {
				runOnUiThread(new Runnable(){

		            public void run() {
		               Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_nointernet2), Toast.LENGTH_LONG).show();
		               MapPicker.this.finish();
		            }

					});
			} catch (Exception e) {
				String error = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(error);

			     runOnUiThread(new Runnable(){

                    public void run() {
                       Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroenviarmb), Toast.LENGTH_LONG).show();
                       MapPicker.this.finish();
                    }

					});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			cancel(true);
		}

	}
	

}
