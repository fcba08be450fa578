/*
 * Registers an existing user again from a phone number, email and name, then confirms the number
 * by SMS. TryRegister posts those fields, with the IMEI, app version and device details, to
 * WS_User_Registration. The reply comes back through WebServiceCallBackObj to TryRegisterCallBack,
 * which keeps the "data" object in RegisterObj and asks the user for consent. On AGREE, sendSms
 * reads the auth key and user name into PubVar.Profile, sends the SMS and starts a one-minute
 * background wait on the shared PubVar.AppSettings.SMSVerified flag. Once the flag is true,
 * LoginUser saves RegisterObj as the profile and opens the dashboard.
 */
package com.priletia.vmscity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Activity_AlreadyUser extends Activity implements
		View.OnClickListener {
	JSONObject RegisterObj = null;
	AlertDialog showMessageDialog = null;
	/**
	 * The waiting thread writes this, and the Runnable it posts to the UI thread reads it. It
	 * stays false until LoginUser succeeds.
	 */
	boolean SaveSetup = false;
	/**
	 * One callback serves every request from this screen. Replies for the page "SendSmsBulk@#" are
	 * only logged, and any other page is handled as the registration reply.
	 */
	private VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {

		@Override
		public void FuncWebServiceCalBack(String Webpage, String Response,
				int statusCode, Map<String, String> headers) {
			
			if (Webpage.equalsIgnoreCase("SendSmsBulk@#")) {
				Logger.log("SMS sent", true);
			} else
				TryRegisterCallBack(Response, statusCode);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.already_user);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_alreadyUser:
			TryRegister();
			break;
		}
	}
	
	private void TryRegister() {
		try {
			
			ShowProgressBar();
			
			//How to get Android Version
			String androidOS = "Debug-infos:\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
			//Get Android API level
			androidOS += "\n OS API Level: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
			//Get Device Name
			androidOS += "\n Device: " + android.os.Build.DEVICE;
			String appDevice = android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
			
			// The number is kept in the shared profile because sendSms later texts it, and
			// ActivityNewComplaint builds its complaint numbers from it.
			PubVar.Profile.MobileNumber = ((EditText) findViewById(R.id.txt_PhoneNo)).getText().toString();
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("page", "WS_User_Registration");
			values.put("mobileno", PubVar.Profile.MobileNumber);
			values.put("emailid", ((EditText) findViewById(R.id.txt_EmailAddress)).getText().toString());
			values.put("imei", PubVar.getIMEI(this));
			values.put("username", ((EditText) findViewById(R.id.txt_Name)).getText().toString());
			// The installed versionCode is sent as VER. If the package lookup throws, the request
			// is never sent and the progress bar stays visible.
			values.put("VER", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
			values.put("DEVICE",androidOS);
			values.put("Model",appDevice);
			
			// The call returns at once, and the outcome arrives later through
			// WebServiceCallBackObj.
			VolleyWebService.getInstance(this).FutureWebService(values, null,
					"WS_User_Registration", this,
					WebServiceCallBackObj);
			
		} catch (Exception e) {
			Logger.log("[Login] $RegisterBtnClick$ :: error = " + e.toString(), true);
		}
	}
	
	String TryRegisterCallBack_Response = "";

	/**
	 * A null object means the reply was not JSON, for example with no connection. A result other
	 * than "success" shows an error.
	 */
	private void TryRegisterCallBack(String Response, int statusCode) {
		
		try {

			RegisterObj = PubFun.GetJsonObject(Response);

			// SHOW ERROR MESSAGE WITHOUT JSON, EG NO INTERNET ETC.
			if (RegisterObj == null) {
				Toast.makeText(this, "Check Internet connection and try again ",
						Toast.LENGTH_LONG).show();
				StopProgressBar();
			}

			else if (PubFun.GetJsonStr(RegisterObj, "result")
					.equals("success")) {

				// From here on RegisterObj holds only the "data" object, and that is what
				// LoginUser saves once the SMS verifies the number.
				RegisterObj = PubFun.GetJsonObject(RegisterObj, "data");

				// A "success" reply without a "data" object is treated as a registration failure.
				if (RegisterObj == null) {
						
					Toast.makeText(this,
							"Step 2 Registeration error, contact support on 022-00000000",
							Toast.LENGTH_LONG).show();
					StopProgressBar();
					
				} else {

					// The progress bar is left running, and the user's answer in the dialog
					// decides what follows.
					showMessage();
					
				}
			} else {
				Toast.makeText(this, "Error Registering account please try again",
						Toast.LENGTH_LONG).show();
				StopProgressBar();
			}

		} catch (Exception e) {
			Logger.log("Error in TryRegistercallback" + e.toString(), true);
		}
	}

	private void showMessage() {
		try {
			showMessageDialog = new AlertDialog.Builder(this)
					.setTitle("Alert").setMessage(R.string.sms_notification)
					.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
						// AGREE starts the SMS step. DISAGREE and the Back key both close the
						// dialog and this screen.
						public void onClick(DialogInterface dialog,
								int whichButton) {

							sendSms();
						}
					})
					.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showMessageDialog.dismiss();
							finish();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								showMessageDialog.dismiss();
								finish();
							}
							// Returning false leaves the key event unconsumed, so the dialog still
							// gets its normal key handling.
							return false;
						}
					}).show();
		} catch (Exception e) {
			Logger.log("Error in showMessage $Activity_Login$" + e.toString(), true);
		}
	}

	private void sendSms() {
		try {
			PubVar.Profile.AuthKey = PubFun.GetJsonStr(RegisterObj, "AUTHKEY").trim();
			PubVar.Profile.UserName = PubFun.GetJsonStr(RegisterObj, "USERNAME").trim();
			// The flag is reset first, so a key of the wrong length leaves it false rather than at
			// any earlier value.
			PubVar.AppSettings.SMSmessageSent = false;

			// The trimmed auth key must be exactly 23 characters. Otherwise no SMS is sent, but
			// the wait below still starts.
			if (PubVar.Profile.AuthKey.trim().length() == 23) {
				((TextView) findViewById(R.id.lbl_registerText)).setText("Sending SMS to "+PubVar.Profile.UserName+" for authorization");

				PubFun.SendSMS(PubVar.Profile.AuthKey,PubVar.Profile.MobileNumber);
				PubVar.AppSettings.SMSmessageSent = true;
			
			} else
				Logger.Console("[Login] *MESSAGE* FOR $TryRegister$ :: Authkey length is invalid must be 23 characters long");
			
			// WAIT FOR ONE MINUTE FOR USER TO SEND SMS FOR AUTHORIZATION
			WaitFor1MinuteForSMSMessage();

		} catch (Exception e) {
			Logger.log("error in sendSMS $Activity_login$" + e.toString(), true);
		}
	}
	
	/**
	 * Polls SMSVerified once a second for up to 60000 ms on a background thread. The outcome is
	 * shown on the UI thread. If the user is still unverified, Activity_AlreadyUser opens. If the
	 * user is verified but LoginUser failed, an error toast appears.
	 */
	private void WaitFor1MinuteForSMSMessage() {
		try {
			new Thread() {
				public void run() {
					// The deadline is 60000 ms from now. With a one-second sleep after each
					// unverified check, the flag is read about 60 times before the wait gives up.
					long Timer = System.currentTimeMillis() + 60000;

					while (System.currentTimeMillis() < Timer) {
						try {

							if (PubVar.AppSettings.SMSVerified == false)
								Thread.sleep(1000);
							else {
								// LoginUser runs on this background thread. On success it also
								// starts the dashboard and finishes this activity from here.
								SaveSetup = LoginUser();
								break;
							}
						} catch (Exception e) {
							Logger.log("[Login] $WaitFor1MinuteForSMSMessage$ :: error = " + e.toString(), true);
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (PubVar.AppSettings.SMSVerified == false) {
								StopProgressBar();
								// A new instance of this screen is started on top of the current
								// one, which is not finished.
								startActivity(new Intent(Activity_AlreadyUser.this,
										Activity_AlreadyUser.class));
							} else {
								// When the user is verified and the profile is saved, nothing is
								// done here, because StartHomeIntent has already moved on to the
								// dashboard.
								if (!SaveSetup) {
									StopProgressBar();
									Toast.makeText(Activity_AlreadyUser.this,
											"Error Registering account please try again",
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});

				}
			}.start();
		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $WaitFor1MinuteForSMSMessage$ :: error = " + e.toString(), true);
		}
	}

	private boolean LoginUser() {
		try {
			
			// Returns true only when SaveProfileData accepts the "data" object. Any exception
			// gives false.
			if (PubFun.SaveProfileData(RegisterObj) == true) {
				StartHomeIntent();
				return true;
			}

		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $LoginUser$ :: error = " + e.toString(), true);
		}
		return false;
	}
	
	private void ShowProgressBar() {
		try {
			((TextView) findViewById(R.id.lbl_registerText)).setText("Authorizing number "+ PubVar.Profile.UserName);
			((ProgressBar) findViewById(R.id.prg_progressBar)).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $ShowProgressBar$ :: error = " + e.toString(), true);
		}
	}

	private void StartHomeIntent() {
		try {			
			// The shared AppContext, not this activity, is used as the Intent's context, so it
			// must already be set.
			startActivity(new Intent(PubVar.AppSettings.AppContext,Activity_Dashboard.class));
	        finish();

		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = " + e.toString(), true);
		}
	}

	private void StopProgressBar() {
		try {
			((ProgressBar) findViewById(R.id.prg_progressBar)).setVisibility(View.GONE);
		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = " + e.toString(), true);
		}
	}
}
