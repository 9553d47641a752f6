/*
 * Shows ATM points on a map around the user's last known location or around the map centre,
 * fetched from a web service and decrypted before they are parsed. onResume clears the map and,
 * 200 ms later, calls init, which reads the last known fix and starts get_webservice_points. That
 * task fetches and parses the points off the UI thread, then posts a runnable that redraws every
 * marker. The static filtro_banco, the pan mode and the two coordinate pairs lat/lng and
 * latitude/longitude are the shared state that decide which URL is queried and where the camera
 * goes. One inflated info window is reused for every marker, and its report button sends a
 * throttled report through sendNotAPoint.
 */
package com.jc.multibancosportugal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen activity: it owns the location listener, the map and its info window, and the two
 * AsyncTasks that talk to the web service.
 */
public class Map_Activity extends Activity{

	private ImageView infoButtonClose;
	public static String filtro_banco="";
	GoogleMap mapview;
	/**
	 * lat and lng hold the centre of the current search, which is the user's fix after init or the
	 * camera target after a refresh; the search marker is drawn there.
	 */
	double lat;
	double lng;
	/**
	 * The user's position, drawn as the own-position marker. These defaults are used until init
	 * reads a real fix.
	 */
	double latitude=41.547275;
	double longitude=-8.411421;
	/**
	 * Replaced by a new Vector on each successful parse, so a redraw runnable must capture its own
	 * reference instead of reading this field later.
	 */
	private List<MBPointClass> points; 
	private LocationManager locationManager;
	private LocationListener locationListener;
	private String provider;
	private LatLng user_position;
	private UiLifecycleHelper uiHelper;
	private ViewGroup infoWindow;
	private TextView infoTitle;
	private TextView infoSnippet;
	private OnInfoWindowElemTouchListener infoButtonListener;
	private OnInfoWindowElemTouchListener infoButtonListenerClose;
	private ImageView infoButtonNotAPoint;
	private ImageView infoPic;
	/**
	 * Time of the last accepted report, used to allow at most one report every 30 seconds.
	 */
	private Date dateClick;
	private AdView adView;
	/**
	 * Camera mode for the next redraw: "user" pans to latitude/longitude, and "search" pans to
	 * lat/lng.
	 */
	private String pan="user";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map); //Criar a minha view

		//Definir o filtro para mostrar todos os multibancos
		filtro_banco="Todos";
		
		//Definir orientaçao
		if(getResources().getBoolean(R.bool.portrait_only)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		//Criar a data ...
		dateClick = new Date();
		// Backdated by 310000 ms so the very first report click already passes the 30000 ms check
		// in onClickConfirmed.
		dateClick.setTime(new Date().getTime()-310000);
		//Inicializar a AdView
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//Remover boneco menu
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection forces the hidden permanent-menu-key flag to false so the options menu
			// appears as an overflow button. Any failure, such as the field not existing, is
			// swallowed and the menu behaves normally.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception ex) { }

		//Inicializar listas, provedores e managers
		try{
			points = new Vector<MBPointClass>();
			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstanceState);

			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setSpeedRequired(true);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			// enabledOnly is true, so this is null when no matching provider is on. Every later
			// use of provider is guarded or sits inside a catch.
			provider = locationManager.getBestProvider(criteria, true);

			// This listener only logs. Positions are read through getLastKnownLocation in init,
			// and the registered updates mainly keep the provider active.
			locationListener = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					//Executado quando o estado do gps modifica
					Log.i("provider changed", "provider"+status);
				}

				@Override
				public void onProviderEnabled(String provider) {
					//Executado quando o provider é ativado
					Log.i("provider", "enabled");
				}

				@Override
				public void onProviderDisabled(String provider) {
					//Executado quando o provider é desativado
					Log.i("provider", "disabled");
				}

				@Override
				public void onLocationChanged(Location location) {
					// Executado quando a localizaçao muda
					if (location != null){
						
						Log.i("location", "Location changed");
					}
				}
			};
			// 0 ms and 0 m ask for every update. The registration is removed in onPause and made
			// again in onResume.
			if (provider != null) 
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);


			//Criar a view do map
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
			mapview = mapFragment.getMap();
			
			final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout)findViewById(R.id.toplayout2);
			// The wrapper gets the map and an offset of 59 dp in pixels; see getPixelsFromDp for
			// the rounding.
			mapWrapperLayout.init(mapview, getPixelsFromDp(this, 59));
			//Inflar a PersonBalloonItem uma única vez
			infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.personballoonitem, null);
			infoTitle = (TextView)infoWindow.findViewById(R.id.balloon_item_title);
			infoSnippet = (TextView)infoWindow.findViewById(R.id.balloon_item_snippet);
			infoButtonClose = (ImageView)infoWindow.findViewById(R.id.balloon_close);
			infoButtonNotAPoint = (ImageView)infoWindow.findViewById(R.id.btn);
			infoPic = (ImageView)infoWindow.findViewById(R.id.quickContactBadgeBalloon);

			// Report button: it takes the normal and pressed images plus infoButtonClose. The
			// marker it acts on is set in getInfoContents before the window is shown.
			infoButtonListener = new OnInfoWindowElemTouchListener(infoButtonNotAPoint,
					this.getResources().getDrawable(R.drawable.butao_inexistente),
					this.getResources().getDrawable(R.drawable.butao_inexistente_pressionado),
					infoButtonClose){
				@Override
				protected void onClickConfirmed(View v, Marker marker) {

					Date now = new Date();
					// Milliseconds since the last accepted report. For example, a click 20 s after
					// the previous one gives 20000, which is less than 30000, so it is rejected
					// with the verification toast and dateClick is left unchanged.
					long d = now.getTime() - dateClick.getTime();
					if(d >= 30000) {
						// The marker snippet holds the point id, because ATM markers are created
						// with String.valueOf(getId()) as the snippet.
						new sendNotAPoint().execute(marker.getSnippet());
						marker.hideInfoWindow();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_SistemaVerificacao), Toast.LENGTH_LONG).show();
						// The time is reset only on an accepted report, so rejected clicks do not
						// extend the wait.
						dateClick.setTime(new Date().getTime());
					}
					else {
						marker.hideInfoWindow();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.Click_verification), Toast.LENGTH_LONG).show();					
					}
				}
			};
			infoButtonNotAPoint.setOnTouchListener(infoButtonListener);

			infoButtonListenerClose = new OnInfoWindowElemTouchListener(infoButtonClose,
					this.getResources().getDrawable(R.drawable.balloon_overlay_close),
					this.getResources().getDrawable(R.drawable.balloon_overlay_close),
					infoButtonClose) {
				@Override
				protected void onClickConfirmed(View v, Marker marker) {
					marker.hideInfoWindow();
				}
			};
			infoButtonClose.setOnTouchListener(infoButtonListenerClose);


			mapview.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null here makes the map draw its default frame and place the view
					// from getInfoContents inside it.
					return null ;
				}

				@Override
				public View getInfoContents(Marker marker) {
					infoTitle.setText(marker.getTitle());

					// Both listeners are pointed at the marker being shown, so a button press acts
					// on the window currently open.
					infoButtonListener.setMarker(marker);
					infoButtonListenerClose.setMarker(marker);

					// Defaults for an ATM marker. The two special markers overwrite the snippet
					// and hide the report button below.
					infoSnippet.setText(getResources().getString(R.string.disclaimer));
					infoTitle.setVisibility(ViewGroup.VISIBLE);
					infoButtonNotAPoint.setVisibility(ViewGroup.VISIBLE);

					// These title strings must match exactly the titles given to markers in the
					// redraw runnable of get_webservice_points. A bank name changed in only one
					// place falls through to the generic image branch.
					if(marker.getTitle().equals("Própria Posição")){
						infoSnippet.setText(marker.getSnippet());
						infoPic.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user));
						infoButtonNotAPoint.setVisibility(ViewGroup.GONE);
					}else if(marker.getTitle().equals("Nova Posição de Procura")){
						infoSnippet.setText(marker.getSnippet());
						// The search icon is shown at three times its decoded size. The resource
						// is decoded three times, once for the bitmap and once each for its width
						// and height.
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.search90por90), 
										3*BitmapFactory.decodeResource(getResources(), R.drawable.search90por90).getWidth(), 
										3*BitmapFactory.decodeResource(getResources(), R.drawable.search90por90).getHeight(), true)
								);
						infoButtonNotAPoint.setVisibility(ViewGroup.GONE);
					}else if(marker.getTitle().equals("Caixa Geral de Depósitos")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.cgd),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.cgd).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.cgd).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("Novo Banco")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.novobanco),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.novobanco).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.novobanco).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("Crédito Agricola")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.ca),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.ca).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.ca).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("Santander Totta")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.santander),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.santander).getWidth(), 
										(int)(1.5*BitmapFactory.decodeResource(getResources(), R.drawable.santander).getHeight()),
										true)
								);
					}else if(marker.getTitle().equals("Montepio")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.montepio),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.montepio).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.montepio).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("Millennium")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.mil),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.mil).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.mil).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("BPI")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.bpi),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.bpi).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.bpi).getHeight(),
										true)
								);
					}else if(marker.getTitle().equals("Banco Popular")){
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.bp),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.bp).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.bp).getHeight(),
										true)
								);
					}else{
						// Points without a bank get an empty title. They show the generic image,
						// and the empty title line is hidden.
						infoPic.setImageBitmap(
								Bitmap.createScaledBitmap(
										BitmapFactory.decodeResource(getResources(), R.drawable.mb1),
										2*BitmapFactory.decodeResource(getResources(), R.drawable.mb1).getWidth(), 
										2*BitmapFactory.decodeResource(getResources(), R.drawable.mb1).getHeight(),
										true)
								);
						infoTitle.setVisibility(ViewGroup.GONE);
					}

					// Set up the mapWrapperLayout
					mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
					return infoWindow;
				}
			});
			
			AppRater.app_launched(this);

		}catch (Exception e) {
			// Any failure during setup is reported and shown as a toast, and the activity
			// finishes, since the map and listeners it needs may not exist.
			String exception_report = Log.getStackTraceString(e);
			Log.i("",exception_report);
			new LoadingActivity.sendError().execute(exception_report);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_errorAbrirMap), Toast.LENGTH_LONG).show();
			finish();
			moveTaskToBack(true);
		}
	}

	@Override
	public void onPause() {
		// Stops the ad view and the location updates while the screen is hidden. onResume restarts
		// both.
		adView.pause();
		// The GPS stops while the map is hidden and starts again in onResume
		locationManager.removeUpdates(locationListener);
		super.onPause();
	}
	
	/**
	 * Converts dp to pixels, rounding to nearest by adding 0.5 before the cast. For example, 59 dp
	 * at density 2.0 gives 118.5, which truncates to 118; at density 1.5 it gives 89.0, which
	 * becomes 89.
	 */
	public static int getPixelsFromDp(Context ctx, float dp)
	{
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}

	/**
	 * The Facebook session callback only logs; the share flow does not depend on it.
	 */
	private Session.StatusCallback callback =  new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.i("CAllback", "Session");
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Re-centres on the user: pan becomes "user", and init fetches points around the last
		// known fix.
		case R.id.userpan:
			try {
				pan = "user";
				init();
			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(exception_report);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroObterLocalizacao), Toast.LENGTH_LONG).show();
			}
			break;

		// Opens the filter screen with request code 1. When this activity comes back, onResume
		// calls init again, so the current filtro_banco is applied to the next query.
		case R.id.filtros:
			Log.i("filtro", " before->"+filtro_banco);
			Intent mainActivityIntentFiltros = new Intent(Map_Activity.this, Filtros.class);
			mainActivityIntentFiltros.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(mainActivityIntentFiltros, 1);
			break;

		case R.id.sugestoes:
			Intent mainActivityIntentSugestao = new Intent(Map_Activity.this, Sugestao.class);
			mainActivityIntentSugestao.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(mainActivityIntentSugestao, 0);
			break;

		case R.id.facebook:
			try {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			.setName("Multibancos Portugal")
			.setApplicationName("Multibancos Portugal")
			.setPicture("")
			.setDescription("O Multibancos Portugal È a aplicaÁ„o que permite descobrir as caixas multibanco mais perto de ti com apenas um clique!")
			.setLink("http://atm-map.example")
			.build();
				// The pending call is tracked so that its result, delivered through
				// onActivityResult, reaches the FacebookDialog callback there.
				uiHelper.trackPendingDialogCall(shareDialog.present());
			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(exception_report);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroFaceShare), Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.rate:
			Intent googlePlay = new Intent(Intent.ACTION_VIEW);
            googlePlay.setData(Uri.parse("market://details?id=com.jc.multibancosportugal"));
            startActivity(googlePlay);
			break;	
		
		// Passes the camera centre to MapPicker under the keys "lat" and "log"; the second key
		// must stay "log" for the receiver to find it.
		case R.id.newpoint:
			try {
				LatLng position = mapview.getCameraPosition().target;
				double latitude = position.latitude;
				double longitude = position.longitude;
				Log.e("", "lat:"+position.latitude+" log:"+position.longitude);
				Intent mainActivityIntentnewpoint = new Intent(this, MapPicker.class);
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", latitude);
				bundle.putDouble("log", longitude);
				mainActivityIntentnewpoint.putExtras(bundle);
				mainActivityIntentnewpoint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(mainActivityIntentnewpoint, 0);	
			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(exception_report);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroCreateNewpoint), Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.refresh:
			// Searches around the camera centre instead of the user: pan becomes "search", and the
			// task receives the camera target as its two string parameters.
			try {
				pan = "search";
				LatLng position = mapview.getCameraPosition().target;
				double latitude = position.latitude;
				double longitude = position.longitude;
				Log.e("", "lat:"+position.latitude+" log:"+position.longitude);
				if(isNetworkAvailable())
					new get_webservice_points().execute(String.valueOf(latitude),String.valueOf(longitude));
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_nointernet), Toast.LENGTH_LONG).show();	
			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(exception_report);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_errorefreshmap), Toast.LENGTH_LONG).show();
			}
			break;

		}
		// Every item, even an unknown one, is reported as handled.
		return true;
	}

	/**
	 * Reads the last known fix into both coordinate pairs so that the user marker and the search
	 * marker coincide, then starts the fetch when a network is connected. With no fix nothing is
	 * fetched, and the map, just cleared by onResume, stays empty.
	 */
	public void init(){
		try{
			Location location = locationManager.getLastKnownLocation(provider);
			if(location!=null){
				latitude=location.getLatitude();
				longitude=location.getLongitude();
				lat=latitude;
				lng=longitude;
				
				Log.e("lat:", latitude+" long:"+longitude);
				user_position = new LatLng(latitude,longitude);
				if(isNetworkAvailable())
					new get_webservice_points().execute(String.valueOf(latitude),String.valueOf(longitude));
				else
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_nointernet), Toast.LENGTH_LONG).show();

			}
		}catch (Exception e) {
			String exception_report = Log.getStackTraceString(e);
			new LoadingActivity.sendError().execute(exception_report);
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_erroObterLocalizacao), Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * True only when there is an active network that reports itself connected. With no active
	 * network it returns false rather than throwing.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Sends a report that a point does not exist, keyed by point id and the device's ANDROID_ID;
	 * params[0] is the marker snippet.
	 */
	private class sendNotAPoint extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try{
				String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
				String point_id = params[0];
				String url = LoadingActivity.IP+"services/v1/mbpt/NotaPoint/"+point_id+"/device_id/"+android_id;
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpget);
				if(response!=null){
					InputStream in = response.getEntity().getContent();
					String ret = LoadingActivity.convertStreamToString(in);
					// Newlines are stripped so that a reply of "ok" followed by a line break still
					// matches.
					ret = ret.replaceAll("\\n", "");
					if(ret.equals("ok")){
						runOnUiThread(new Runnable()  {
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_SistemaVerificacao), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(exception_report);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Terminar esta AsyncTask
			this.cancel(true);
		}
	}

	/**
	 * Takes latitude and longitude as strings, fetches the nearby points, decrypts and parses them
	 * into a new list, then redraws the whole map on the UI thread. Network and parse errors are
	 * reported rather than thrown.
	 */
	private class get_webservice_points extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			JSONObject json_out = new JSONObject();
			JSONObject point_out = new JSONObject();
			JSONArray point_array = new JSONArray();
			MBPointClass aux_point;
			try{
				//Posicao atual
				Map_Activity.this.lat = Double.valueOf(params[0]);
				Map_Activity.this.lng = Double.valueOf(params[1]);

				//Obter pontos
				String url;

				if(Map_Activity.filtro_banco.equals("Todos")){
					url = LoadingActivity.IP+"services/v1/mbpt/getNearPoints/"+lat+"/"+lng;
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					Log.i("url",url);
					if(response!=null){
						InputStream in = response.getEntity().getContent();
						String ret = LoadingActivity.convertStreamToString(in);
						ret = ret.replaceAll("\\n", "");
						// Spaces are removed before Base64 decoding. If decodeCrypt fails, it
						// returns an empty result, the JSONObject constructor below throws, and
						// the error is reported by the inner catch.
						ret = decodeCrypt(ret.replaceAll(" ", ""));
						Log.i(url,ret);

						try {			       
							point_out = new JSONObject(ret);
							point_array=point_out.getJSONArray("points");
							// Created only after the "points" array was read. If parsing fails
							// earlier, the previous list stays in the field and is drawn again
							// below.
							points = new Vector<MBPointClass>();
							Log.i("", point_out.toString());

							for(int i=0;i<point_array.length();i++){
								point_out=point_array.getJSONObject(i);
								aux_point = new MBPointClass();
								aux_point.setId(point_out.getInt("id"));
								aux_point.setBalcao(point_out.getBoolean("balcao"));
								// The coordinates arrive as strings under the keys "lat" and "log"
								// and are parsed to doubles.
								aux_point.setLatitude(Double.valueOf(point_out.getString("lat")));
								aux_point.setLongitude(Double.valueOf(point_out.getString("log")));
								// The bank is read only for branch points. If it is missing, the
								// point is downgraded to non-branch but still kept, so it is drawn
								// with the generic icon.
								try{
									if(point_out.getBoolean("balcao")){
										aux_point.setBanco(point_out.getString("banco"));
									}
								}catch (Exception e) {
									aux_point.setBalcao(false);
								}
								points.add(aux_point);

							}
							// The toast must be posted to the UI thread because this code runs in
							// doInBackground.
							if(points.size()==0){
								runOnUiThread(new Runnable()  {
									public void run() {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.semresultadosfiltros), Toast.LENGTH_LONG).show();
									}
								});
							}
							Log.i("", " "+points.size());
						} catch (Exception e) {
							final String exception_report = Log.getStackTraceString(e);
							Log.e("",exception_report);
							new LoadingActivity.sendError().execute(exception_report);
						}
					}	
				}else{
					//FILTROS
					url = LoadingActivity.IP+"services/v1/mbpt/getNearPointsFiltros/"+lat+"/"+lng+"/"+filtro_banco;
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					Log.i("url",url);
					if(response!=null){
						InputStream in = response.getEntity().getContent();
						String ret = LoadingActivity.convertStreamToString(in);
						ret = ret.replaceAll("\\n", "");
						ret = decodeCrypt(ret.replaceAll(" ", ""));
						Log.i(url,ret);

						try {			       
							point_out = new JSONObject(ret);
							point_array=point_out.getJSONArray("points");
							points = new Vector<MBPointClass>();
							Log.i("", point_out.toString());

							for(int i=0;i<point_array.length();i++){
								point_out=point_array.getJSONObject(i);
								aux_point = new MBPointClass();
								aux_point.setId(point_out.getInt("id"));
								aux_point.setBalcao(point_out.getBoolean("balcao"));
								aux_point.setLatitude(Double.valueOf(point_out.getString("lat")));
								aux_point.setLongitude(Double.valueOf(point_out.getString("log")));
								try{
									if(point_out.getBoolean("balcao")){
										aux_point.setBanco(point_out.getString("banco"));
									}
								}catch (Exception e) {
									aux_point.setBalcao(false);
								}
								points.add(aux_point);
							}

							if(points.size()==0){
								runOnUiThread(new Runnable()  {
									public void run() {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.semresultadosfiltros), Toast.LENGTH_LONG).show();
									}
								});
							}
							Log.i("", " "+points.size());
						} catch (Exception e) {
							final String exception_report = Log.getStackTraceString(e);
							Log.e("",exception_report);
							new LoadingActivity.sendError().execute(exception_report);
						}
					}	
				}

				// This search's points: a refresh started meanwhile puts a new list in the field
				final List<MBPointClass> found = points;
				// Map calls must run on the UI thread. The runnable clears all markers, adds the
				// two position markers, then adds one marker per point.
				runOnUiThread(new Runnable() {
					@Override
					public void run(){
						List<MBPointClass> points = found;
						mapview.clear();	

						//User position
						LatLng position = new LatLng(latitude,longitude);
						user_position=position;
						//New Position for searching
						LatLng search = new LatLng(lat,lng);
						mapview.addMarker(new MarkerOptions().title("Própria Posição").snippet("Este icone representa a sua posição atual").position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.user) ) );
						mapview.addMarker(new MarkerOptions().title("Nova Posição de Procura").snippet("Este icone representa a posição assumida para a nova pesquisa de Multibancos").position(search).icon(BitmapDescriptorFactory.fromResource(R.drawable.search90por90) ) );
						// Zoom level 13 for both modes. Any other pan value leaves the camera
						// where it is.
						if(pan.equals("search"))
							mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(search, 13));
						else if(pan.equals("user"))
							mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(position,13));
						
						String name;
						for(int j=0;j<points.size();j++){
							//Mb position
							double mblatitude = points.get(j).latitude;
							double mblongitude = points.get(j).longitude;
							LatLng position_mb = new LatLng(mblatitude,mblongitude);

							// Bank codes from the server are mapped to the display titles matched
							// in getInfoContents. A code not listed here produces no marker at
							// all, since there is no final else.
							if(points.get(j).getBanco()==null){
								name = "";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_place)));
							}else if(points.get(j).getBanco().equals("CGD")){
								name = "Caixa Geral de Depósitos";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.cgd)));		
							}else if(points.get(j).getBanco().equals("NOVOBANCO")){
								name = "Novo Banco";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.novobanco)));	
							}else if(points.get(j).getBanco().equals("CREDITOAGRICOLA")){
								name = "Crédito Agricola";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.ca)));	
							}else if(points.get(j).getBanco().equals("SANTANDER")){
								name = "Santander Totta";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.santander)));	
							}else if(points.get(j).getBanco().equals("MONTEPIO")){
								name = "Montepio";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.montepio)));	
							}else if(points.get(j).getBanco().equals("MILLENIUMBCP")){
								name = "Millennium";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.mil)));	
							}else if(points.get(j).getBanco().equals("BPI")){
								name = "BPI";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.bpi)));	
							}else if(points.get(j).getBanco().equals("BANCOPOPULAR")){
								name = "Banco Popular";
								mapview.addMarker(new MarkerOptions().title(name).snippet(String.valueOf(points.get(j).getId())).position(position_mb).icon(BitmapDescriptorFactory.fromResource(R.drawable.bp)));	
							}
						}
					}
				});

			}catch (Exception e) {
				String exception_report = Log.getStackTraceString(e);
				Log.e("", exception_report);
				new LoadingActivity.sendError().execute(exception_report);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Terminar esta AsyncTask
			this.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_map, menu);//Menu Resource, Menu
		return true;
	}

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
	    // Back sends the task to the background instead of finishing, so the map and its state
	    // survive until the system destroys the activity.
	    if( keyCode == KeyEvent.KEYCODE_BACK  ) {
	    	moveTaskToBack(true);
	    }else{
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	 }

	@Override
	protected void onResume() {
		super.onResume();
		// Facebook's UiLifecycleHelper must see every lifecycle call: onCreate, onResume,
		// onSaveInstanceState, onActivityResult and onDestroy are all forwarded.
		uiHelper.onResume();
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		runOnUiThread(new Runnable()  {
			public void run() {
				Handler handle=new Handler();
				// After 200 ms the map is cleared and init re-reads the fix and reloads the
				// points. This runs on every resume, including the return from the filter screen.
				handle.postDelayed(new Runnable() {
					public void run() 
					{
						//Executar o resto da configuracao do mapa
						mapview.clear();
						init();
					}
				},200);
			}
		});
		
		adView.resume();
	}

	@Override
	public void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("filtro", " after->"+Map_Activity.filtro_banco);
		// Completes any tracked share dialog; success and error are only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	/**
	 * Strips spaces, Base64-decodes the reply, and decrypts it with DES in ECB mode, without
	 * padding, under a fixed key. The result is read as UTF-8. NoPadding requires the decoded
	 * length to be a multiple of 8 bytes, otherwise doFinal throws. Any exception is printed, and
	 * the empty initial value is returned.
	 */
	public static String decodeCrypt(String reply){
		reply = reply.replaceAll(" ", "");
		String decoded="";
		try {
			DESKeySpec keySpec = new DESKeySpec("Yoursecr".getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			byte[] encryptedBytes = Base64.decode(reply.getBytes("UTF-8"), Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plainBytes = cipher.doFinal(encryptedBytes);

			decoded=new String(plainBytes,"UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return decoded;
	}
}
