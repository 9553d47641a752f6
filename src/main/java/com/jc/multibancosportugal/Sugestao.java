/*
 * Collects a suggestion text and an email address, checks both locally and posts them as JSON to a
 * remote service. The send handler validates the email with a regular expression and the text for
 * non-emptiness. It then disables the send button and hands both strings to sendSugestao,
 * suggestion first. The background task posts the request and, on the UI thread, shows a toast and
 * closes the screen. It does this for a success, an error reply, a connect timeout and any other
 * exception.
 */
package com.jc.multibancosportugal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class Sugestao extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sugestao);
		
		// A boolean resource picks the orientation: true locks portrait, and anything else forces
		// landscape.
		if(getResources().getBoolean(R.bool.portrait_only)){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else{
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
		
		Button btnCancel = (Button)findViewById(R.id.btnCancelSugestao);
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Sugestao.this.finish();
				
			}
			
		});
		
		final Button btnSend = (Button)findViewById(R.id.btnSendSugestao);
		// The button is switched off only once a send starts. The task's result branches finish
		// the activity instead of turning the button back on, so one screen instance posts at most
		// once.
		btnSend.setEnabled(true);
		btnSend.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText sugestaoText = (EditText)findViewById(R.id.sugestaoedittext);

				EditText emailText = (EditText)findViewById(R.id.edittextemail);

				// Both checks must pass to send. On failure the email is tested first, so when
				// both are bad only the email toast shows.
				if(isEmailValid(emailText.getText().toString()) && isSugestaoValid(sugestaoText.getText().toString())){
					btnSend.setEnabled(false);
					// Argument order matters: the task reads the suggestion from vals[0] and the
					// email from vals[1].
					new sendSugestao().execute(sugestaoText.getText().toString(),emailText.getText().toString());
				}else{
					if(!isEmailValid(emailText.getText().toString())){
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_badEmail), Toast.LENGTH_SHORT).show();
					}else{
						if(!isSugestaoValid(sugestaoText.getText().toString())){
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_badSugestao), Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
			
		});
	}
	private boolean isEmailValid(String email)
	{
		boolean isValid = false;

		// Whole-string match made of three parts. First comes a local part of word characters,
		// dots or hyphens, then an @. After it come one or more labels each followed by a dot,
		// then two or more letters of any case. So a domain with no dot, or one ending in digits,
		// fails.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches())
		{
			isValid = true;
		}
		return isValid;
	}
	private boolean isSugestaoValid(String sugestao){
		// Only null and the empty string fail. Text made only of spaces is accepted.
		if(sugestao==null||sugestao.isEmpty()){
			return false;
		}else{
			return true;
		}
	}
	private class sendSugestao extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... vals) {
			
			//Parâmetros de Conexão
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 3000 ms. Only a connect timeout reaches the
			// ConnectTimeoutException branch. A read timeout falls to the generic catch, which
			// also reports through sendError.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			//Client
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			
			JSONObject json = new JSONObject();
			try {
				String content = vals[0];
				String email = vals[1];
				
				// The path is appended directly to LoadingActivity.IP, so IP must end with a slash
				// for the URL to be well formed.
				String url = LoadingActivity.IP+"services/v1/mbpt/sugestao" ; 
				json.put("sugestao",content);
				json.put("email",email);
				
				
				HttpPost post = new HttpPost(url);
				
				post.setHeader("Content-type", "application/json");
				
				// UTF-8 is passed explicitly so accented characters in the suggestion or email are
				// encoded as UTF-8 in the body.
				StringEntity se = new StringEntity(json.toString(), "UTF-8"); 
				
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				
				post.setEntity(se);

				HttpResponse response = httpclient.execute(post);
				
				
				
				// Only a non-null response is read. If it is null, no toast appears and the screen
				// stays open with the send button disabled.
				if(response != null)
				{
					InputStream in = response.getEntity().getContent(); 
					String ret = LoadingActivity.convertStreamToString(in);
					// Newlines are removed before the comparison, so "ok\n" counts as success. Any
					// other reply shows the error and closes the screen.
					ret = ret.replaceAll("\\n", "");
					if(ret.equals("ok")){
						runOnUiThread(new Runnable(){

				            public void run() {
				             Log.i("Sugestao","SUGESTAO ENVIADA");   
				               	Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_SugestaoSent), Toast.LENGTH_LONG).show();
				               	Sugestao.this.finish();
				            }

							});
					}else{
						runOnUiThread(new Runnable(){

				            public void run() {
				               Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_SugestaoErro), Toast.LENGTH_LONG).show();
				               Sugestao.this.finish();
				            }

							});
					}
				}

			} catch (ConnectTimeoutException e) {
				runOnUiThread(new Runnable(){

		            public void run() {
		               Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_SugestaoErro), Toast.LENGTH_LONG).show();
		               Sugestao.this.finish();
		            }

					});
			} catch (Exception e) {
				String error = Log.getStackTraceString(e);
				new LoadingActivity.sendError().execute(error);
				     
			    runOnUiThread(new Runnable(){

                    public void run() {
                       Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_SugestaoErro), Toast.LENGTH_LONG).show();
                       Sugestao.this.finish();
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
