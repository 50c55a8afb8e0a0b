/*
 * Edits and saves the user's login details: an account name, a password and a nickname, all kept
 * in the default SharedPreferences. onCreate fills the form from preferences, then from a saved
 * instance state, and falls back to the first Google account on the device. The fields account,
 * pwd and rdnick are shared by the handlers; getValues refreshes them from the text fields before
 * each use. The get-password button persists the account and runs GetPwdTask, which sends the
 * account to a server and shows any reply or error as a toast. The Save button stores the password
 * as an uppercase SHA-1 hex string and closes the screen.
 */
package com.solvalix.strelkamap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoginActivity extends Activity implements AdListener {
	 String MY_AD_UNIT_ID="AD_UNIT_ID_PLACEHOLDER";
	 AdView adView=null;
	 LinearLayout alayout=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// set title
		setTitle(getString(R.string.atitle)+" - "+getString(R.string.logintitle));
		// Installs a myLog instance as the UI thread's uncaught exception handler, handing it the
		// handler that was set before.
		Thread.currentThread().setUncaughtExceptionHandler(new myLog(
                Thread.currentThread().getUncaughtExceptionHandler()));
		editLogin=(EditText) findViewById(R.id.editLogin);
		editPwd=(EditText) findViewById(R.id.editPwd);
		editRDnick=(EditText)findViewById(R.id.editRDFN);
		pbLoad=(ProgressBar)findViewById(R.id.pbLoad);
		//restore data
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs!=null){
			try{
			account=prefs.getString("account", "");
			pwd=prefs.getString("pwd", "");
			// The stored value is the hash written by Save, so the field shows a fixed mask of
			// eight asterisks instead. Save treats that exact mask as meaning the password is
			// unchanged.
			if (pwd.length()>5) if (editPwd!=null) editPwd.setText("********");//это пароль - на  него надо заменить
			rdnick=prefs.getString("rdnick", "");
			}catch(Exception e){
				myLog.elog(e);
			}
		}
		int pbvis=View.GONE;
		// After a rotation the bundle overrides preferences for account and nickname. The password
		// is not kept in the bundle, so its field is emptied. The progress bar's visibility is
		// restored as it was saved.
		if (savedInstanceState!=null) {
			account=savedInstanceState.getString("account",account);
			rdnick=savedInstanceState.getString("rdnick",rdnick);
			if (editPwd!=null) editPwd.setText("");//это пароль - на  него надо заменить
			pbvis=savedInstanceState.getInt("showpb",pbvis);
			
		}
		if (pbLoad!=null) pbLoad.setVisibility(pbvis);
		// Only when neither preferences nor the bundle supplied an account does getAccount query
		// the device.
		if (account==null||account.length()<1){
			//try get from account manager
			account=getAccount();
		}
		//восстанавливаем учетку
		if (account!=null){
			if (editLogin!=null) editLogin.setText(account);
		}
		if (rdnick!=null) {
			if (editRDnick!=null) editRDnick.setText(rdnick);
		}
		
		Button btnGetPwd=(Button)findViewById(R.id.btnGetPwd);
		btnGetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getValues();
				// Accounts of five characters or fewer are silently ignored. A valid account is
				// committed before the request starts, so it survives even if the screen is left
				// unsaved.
				if (account.length()>5){
					prefs.edit().putString("account", account).commit();
					
					new GetPwdTask().execute();
				}

			}
		});
		
		Button buttonOK=(Button)findViewById(R.id.btnSave);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getValues();

				SharedPreferences.Editor pe = prefs.edit();
				// Uses the same length rule as the get-password button; a shorter account deletes
				// the stored key.
				if (account.length() > 5) {
					pe.putString("account", account);
				} else {
					pe.remove("account");
				}
				if (rdnick.length() > 0) {
					pe.putString("rdnick", rdnick);
				} else {
					pe.remove("rdnick");
				}
				// Password cases: longer than 7 and not the mask means hash and store; exactly
				// "********" means leave the stored hash alone; anything else removes it. For
				// example, "abc" removes the key and "********" keeps it.
				if (pwd.length() > 7
						&& (!(pwd.equals("********")))) {
					// храним только SHA-1 хэш пароля
					try {
						MessageDigest digest = MessageDigest
								.getInstance("SHA-1");
						// The bytes come from the platform default charset. The 20-byte digest
						// becomes 40 uppercase hex digits, two per byte, so 0x0A is written as
						// "0A". If hashing throws, the error is logged and the pwd key is left as
						// it was.
						byte[] pwdb = pwd.getBytes();
						digest.update(pwdb, 0,
								pwdb.length);
						byte[] thedigest = digest
								.digest();
						StringBuilder sb = new StringBuilder();
						for (byte b : thedigest) {
							sb.append(String.format("%02X", b));
						}
						pe.putString("pwd", sb.toString());
					} catch (Exception e) {
						myLog.elog(e);
					}
				} else if (!pwd.equals("********"))
					pe.remove("pwd");
				// commit writes synchronously, so the values are on disk before finish closes the
				// activity.
				pe.commit();
				finish();

			}
		});
		// A banner is shown only when MainActivity.noads is false. Any failure while building it
		// is logged, and the screen works without an ad.
		if (!MainActivity.noads) {
			try {
				adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
				adView.setAdListener(this);
				adView.loadAd(new AdRequest());
				alayout = (LinearLayout) findViewById(R.id.alayout);
				// The container is emptied first, so the banner ends up as its only child at index
				// 0.
				alayout.removeAllViews();
				alayout.addView(adView, 0);
			}catch(Exception e) {
				myLog.elog(e);
			}
		}
			
	}
	//тут форма ввода и работа с почтой и т.п. запрос ника рыцаря и пароля
	private class GetPwdTask extends AsyncTask<Void,Integer,Void>{
		/**
		 * Holds either an error message or the server's reply. onPostExecute shows any non-empty
		 * value, whichever it is.
		 */
		String mresult="";
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pbLoad!=null) pbLoad.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... params) {
			BufferedReader br=null;
			if (!isCancelled()) {
			mresult="";
			ConnectivityManager cm =
					(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// Needs an active network that is connected or connecting; otherwise it reports a
				// no-connection error without making a request.
				if (cm!=null&&(cm.getActiveNetworkInfo()!=null)&&(cm.getActiveNetworkInfo().isConnectedOrConnecting())){
					String url="http://strelka.example/getpwd.php?ga0="+account;
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpParams httpParameters = httpclient.getParams();
					// Connect timeout is 60 s and read timeout is 61 s.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
					HttpConnectionParams.setSoTimeout(httpParameters, 61000);
			        HttpGet httpget = new HttpGet(url);
			        try {
			            HttpResponse response = httpclient.execute(httpget);
			            // Only status 200 produces a reader; any other status gives the load
			            // error, and any exception gives the no-connection error.
			            // BufferedHttpEntity holds the body in memory, so it can still be read
			            // after the connection manager is shut down below.
			            if (response.getStatusLine().getStatusCode()==200) {
			            	HttpEntity ht = response.getEntity();
			            	BufferedHttpEntity buf = new BufferedHttpEntity(ht);
			            	InputStream is = buf.getContent();
			            	br = new BufferedReader(new InputStreamReader(is));
			            }else{
			            	mresult=getString(R.string.st_LoadFromInternetError);
			            }
			        } catch (Exception e) {
			        	mresult=getString(R.string.st_NoConnectionError);
			        }
			        httpclient.getConnectionManager().shutdown();
				}else{
					//no internet
					mresult=getString(R.string.st_NoConnectionError);
				}
				// The body is read only when no error was recorded. Lines are joined without
				// separators, so a reply of "a" then "b" becomes "ab".
				if (mresult.length()==0&&br!=null&&!isCancelled()){
					try {
						do{
							String data=br.readLine();
							if (data==null) break;
							mresult+=data;
						}while(true);
					}catch (Exception e) {
						myLog.elog(e);
					}
					if (br!=null) try {br.close();} catch (Exception e) {myLog.elog(e);}
				}
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (pbLoad!=null) pbLoad.setVisibility(View.GONE);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pbLoad!=null) pbLoad.setVisibility(View.GONE);
			if ((mresult!=null)&&(mresult.length()>0)){
				// Both server replies and errors are shown with the error icon.
				myLog.myToast(LoginActivity.this, R.drawable.erricon, "", mresult, Toast.LENGTH_LONG);
			}
		}
	}
	EditText editLogin,editPwd,editRDnick;
	ProgressBar pbLoad;
	SharedPreferences prefs;
	String account,pwd,rdnick;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// запомниаем данные при смене ориентации или повороте экрана
		getValues();
		// getValues runs first so the bundle holds what is currently typed, not what was loaded.
		outState.putString("account", account);
		outState.putString("rdnick", rdnick);
		if (pbLoad!=null) outState.putInt("showpb", pbLoad.getVisibility());
		super.onSaveInstanceState(outState);
	}
	/**
	 * Copies the three text fields into account, rdnick and pwd. A missing view leaves the
	 * previous value, which comes from preferences or the bundle.
	 */
	public void getValues(){
		if (editLogin!=null) account=editLogin.getText().toString();
		if (editRDnick!=null) rdnick=editRDnick.getText().toString();
		if (editPwd!=null) pwd=editPwd.getText().toString();	
	}
	
	/**
	 * Returns the name of the first account of type "com.google", or an empty string when the
	 * device has none.
	 */
	public String getAccount(){
		String gaccount="";
		if (gaccount==null||gaccount.length()<1){
		 Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		          List<String> possibleEmails = new LinkedList<String>();
		        
		          for (Account account : accounts) {
		              possibleEmails.add(account.name);
		          }
		        
		          if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
		              String email = possibleEmails.get(0);
		              if (email!=null&&email.length()>0) gaccount = email;
		          } 
		}
		return gaccount;
	}
	/**
	 * All five AdListener callbacks are empty. The interface is implemented so the activity can
	 * register itself on the banner.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {
		
		
	}
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}
	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}
	@Override
	public void onPresentScreen(Ad arg0) {
		
	}
	@Override
	public void onReceiveAd(Ad arg0) {
		
	}
}
