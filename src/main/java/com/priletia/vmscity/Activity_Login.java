/*
 * Runs first launch and registration. It stores the app context, IMEI and version name in shared
 * settings, loads any saved profile and creates the app folders. It then opens the dashboard if a
 * profile exists, or shows the terms otherwise. After the terms are accepted, the registration
 * form is shown; Submit validates the fields and posts them through VolleyWebService. The response
 * comes back to TryRegisterCallBack, which asks for SMS consent. sendSms then stores the auth key
 * and user name and sends the key by SMS. A background thread polls the shared SMSVerified flag
 * for up to a minute. On success it saves the profile and opens the dashboard; on timeout it opens
 * the existing-user screen. RegisterObj carries the response data between these steps.
 */
package com.priletia.vmscity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*******************************************************************************************************************
 * 
 * Function Name     : "Activity_login".
 * Description       : Activity containing the operations of the Login / registration screen.
 *******************************************************************************************************************/
public class Activity_Login extends Activity implements View.OnClickListener {

	Spinner spnSelectCity;
	/**
	 * Holds the last city picked in the spinner; it is null until a selection event fires.
	 */
	String CityName;
	AlertDialog TermsConditionAlertDialog;
	ArrayAdapter<String> adapter;
	final String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	/**
	 * Holds the parsed registration response, narrowed to its "data" object on success; sendSms
	 * and LoginUser both read it.
	 */
	JSONObject RegisterObj = null;
	String AppPath = "";
	File ComplaintImages;
	AlertDialog showMessageDialog;
	String TryRegisterCallBack_Response = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// The context is stored first because getIMEI, GetProfileInfo and the later toasts all
			// use it.
			PubVar.AppSettings.AppContext = getApplicationContext();
			PubVar.Profile.IMEI = PubVar.getIMEI(PubVar.AppSettings.AppContext);
			PubVar.AppSettings.AppVerNo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			PubVar.Profile.GetProfileInfo(PubVar.AppSettings.AppContext);			

			createFolders();
			// ProfileFound comes from the GetProfileInfo call just above; when it is true, the
			// terms and registration are skipped entirely.
			if(!PubVar.Profile.ProfileFound){
				callTermsCondition();
			}
			else
				StartHomeIntent();				

		}

		catch(Exception e){
			Logger.log("[Login] $onCreate$ :: error = "+e.toString(), true);
		}
	}


	/*******************************************************************************************************************
	 * FUNCTION NAME      : callTermsCondition()
	 * DESCRIPTION        : Shows the terms and conditions; the activity closes if they are declined.
	 *******************************************************************************************************************/
	private void callTermsCondition() 
	{
		try{
			// AGREE continues to checkLogin. DISAGREE or the back key dismisses the dialog and
			// closes the activity. onKey returns false, so the key event is not consumed.
			TermsConditionAlertDialog = new AlertDialog.Builder(
					Activity_Login.this).setTitle("Terms & Conditions")
					.setMessage(R.string.Terms_Condition)
					.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							checkLogin();
						}
					})
					.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TermsConditionAlertDialog.dismiss();
							finish();
						}
					}) 
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								TermsConditionAlertDialog.dismiss();
								finish();
							}
							return false;
						}
					}).show();

		}
		catch(Exception e){
			Logger.log("[Login] *ERROR* IN $callTermsCondition$ :: error = "+e.toString(), true);
		}
	}

	/*******************************************************************************************************************
	 * FUNCTION NAME	:	createFolders()
	 * DESCRIPTION		:	FUNTION  WHICH CREATES "AppPath ". 
	 *					 	"ComplaintImages" are created. 
	 *******************************************************************************************************************/
	private void createFolders(){
		try{
			// mkdir creates only one level, so AppPath's parent must already exist;
			// ComplaintImages is then created inside AppPath.
			File app=new File(PubVar.AppSettings.AppPath);
			if(!app.exists())
				app.mkdir();
			ComplaintImages = new File(PubVar.AppSettings.AppPath+"/ComplaintImages");				
			if(!ComplaintImages.exists())
				ComplaintImages.mkdir();
		}catch(Exception e){
			Logger.log("[Login]:[createFolder]:"+e.toString(), true);
		}
	}


	/*************************************************************************************************************************************************************************
	 * FUNCTION			:	STORES THE AUTH KEY AND USER NAME FROM THE REGISTRATION RESPONSE, SENDS THE KEY BY SMS AND WAITS FOR SMS VERIFICATION
	 *************************************************************************************************************************************************************************/	
	private void sendSms() {
		try{

			// Both values come from the "data" object that TryRegisterCallBack stored in
			// RegisterObj.
			PubVar.Profile.AuthKey =PubFun.GetJsonStr(RegisterObj, "AUTHKEY").trim();
			PubVar.Profile.UserName =PubFun.GetJsonStr(RegisterObj, "USERNAME").trim();
			// The flag is cleared first, so it is true only when an SMS was actually handed to
			// SendSMS.
			PubVar.AppSettings.SMSmessageSent=false;	
			// Only a 23-character key is sent by SMS; for other lengths the wait thread still
			// starts, but nothing is sent.
			if(PubVar.Profile.AuthKey.trim().length()==23){
				((TextView)findViewById(R.id.lbl_registerText)).setText("Sending SMS to " +PubVar.Profile.UserName+ " for authorization");		        	 
				PubFun.SendSMS(PubVar.Profile.AuthKey,PubVar.Profile.MobileNumber);
				PubVar.AppSettings.SMSmessageSent=true;
			}else{
				Logger.Console("[Login] *MESSAGE* FOR $TryRegister$ :: Authkey length is invalid must be 23 characters long");
			}
			WaitFor1MinuteForSMSMessage();
		}catch(Exception e){
			Logger.log("error in sendSMS $Activity_login$"+e.toString(),true);
		}
	}

	/*******************************************************************************************************************
	 * FUNCTION NAME      : checkLogin()
	 * DESCRIPTION        : Checking whether user already registered or not
	 *******************************************************************************************************************/
	private void checkLogin() 
	{
		try{
			// The profile is read again, so a profile saved since onCreate goes straight to the
			// dashboard instead of the form.
			PubVar.Profile.GetProfileInfo(PubVar.AppSettings.AppContext);
			if(PubVar.Profile.ProfileFound){
				StartHomeIntent();
			}else{
				setContentView(R.layout.activity_login);				

				PubVar.Profile.IMEI = PubVar.getIMEI(getApplicationContext());
				spnSelectCity =(Spinner)findViewById(R.id.selectCity);
				// This local adapter, not the field with the same name, is bound to the city
				// spinner.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cityname, R.layout.spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnSelectCity.setAdapter(adapter);
				spnSelectCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int pos, long rowId) {
						CityName = String.valueOf(spnSelectCity.getItemAtPosition(pos));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});								
			}
		}
		catch(Exception e){
			Logger.log("[Login] *ERROR* IN $checkLogin$ :: error = "+e.toString(), true);
		}
	}
	private void StartHomeIntent()
	{
		try{
			// The terms dialog, if one was shown, is dismissed before the dashboard is launched.
			if(TermsConditionAlertDialog!=null){
				TermsConditionAlertDialog.dismiss();
				finish();
			}

			Intent intent = new Intent(Activity_Login.this,Activity_Dashboard.class);
			startActivity(intent);
			// Finishing keeps Back on the dashboard from returning to this screen.
			finish();
		}catch(Exception e){
			Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = "+e.toString(), true);
		}
	}
	/*******************************************************************************************************************
	 * FUNCTION NAME      : checkValidation()
	 * DESCRIPTION        : Validates name, mobile number and email address of the registration form
	 *******************************************************************************************************************/
	private Boolean checkValidation()
	{
		// Returns false at the first failing check, after a toast; the checks run in order: name,
		// phone, email.
		Boolean ReturnFlag = false;
		try { 
			// Counts characters: "Al" fails and "Ali" passes. The phone field fails below 10
			// characters and accepts 10 or more.
			if(((EditText) findViewById(R.id.txt_Name)).length() < 3) {
				Toast.makeText(PubVar.AppSettings.AppContext,"Please Enter Corrent Name", Toast.LENGTH_LONG).show();
				return ReturnFlag;
			}
			if(((EditText) findViewById(R.id.txt_PhoneNo)).length() < 10) {
				Toast.makeText(PubVar.AppSettings.AppContext,"Mobile Number Should be of 10 Digit", Toast.LENGTH_LONG).show();
				return ReturnFlag;
			}

			// The address must match emailPattern; an empty address fails both conditions.
			if(!PubFun.IsNull(((EditText) findViewById(R.id.txt_EmailAddress)).getText().toString()).matches(emailPattern) || (PubFun.IsNull(((EditText) findViewById(R.id.txt_EmailAddress)).getText().toString()).length() <= 0)) {
				Toast.makeText(PubVar.AppSettings.AppContext,"Invalid Email Address", Toast.LENGTH_LONG).show();            	
				return ReturnFlag;
			}
			
			ReturnFlag = true;
		} catch (Exception e) {
			Logger.log("[ActivityRegisterChild]:[checkValidation]: "+e.toString(), true);
			ReturnFlag = false;
		}
		return ReturnFlag;
	}
	/*******************************************************************************************************************
	 * FUNCTION NAME      : TryRegister()
	 * DESCRIPTION        : Start Http call for registeration
	 *******************************************************************************************************************/	    
	private void TryRegister() 
	{
		try
		{
			// The progress bar is hidden again only by the failure paths in TryRegisterCallBack
			// and the wait thread.
			ShowProgressBar();


			// Builds a debug string from the kernel version, incremental build, release, SDK level
			// and device name.
			String strOSdetails ="Debug-infos:";
			strOSdetails +="\n OS Version: " + System.getProperty("os.version") + "(" +Build.VERSION.INCREMENTAL + ")";
			strOSdetails +="\n OS API Level: " + Build.VERSION.RELEASE + "("+ Build.VERSION.SDK_INT + ")";
			strOSdetails +="\n Device: " + Build.DEVICE;

			// The mobile number is kept on the profile because sendSms sends the key to it.
			PubVar.Profile.MobileNumber  = ((EditText) findViewById(R.id.txt_PhoneNo)).getText().toString();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("page", "WS_User_Registration");
			parameters.put("mobileno", PubVar.Profile.MobileNumber);
			parameters.put("emailid",((EditText) findViewById(R.id.txt_EmailAddress)).getText().toString());
			parameters.put("imei", PubVar.getIMEI(this));
			parameters.put("username",((EditText) findViewById(R.id.txt_Name)).getText().toString());	
			// The request sends versionCode, while onCreate stores versionName.
			parameters.put("VER",String.valueOf(getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode));
			parameters.put("DEVICE", strOSdetails);
			parameters.put("Model", Build.MODEL + " (" + Build.PRODUCT + ")");	
			// The reply reaches WebServiceCallBackObj under the name "WS_User_Registration".
			VolleyWebService.getInstance(this).FutureWebService(parameters,null,"WS_User_Registration", this, WebServiceCallBackObj);            


		}

		catch(Exception e){
			Logger.log("[Login] $RegisterBtnClick$ :: error = "+e.toString(), true);
		}
	}
	/*******************************************************************************************************************
	 * CALLED FROM        : TryRegister() function
	 * Parameters		  : String :: response string of web
	 *******************************************************************************************************************/
	private void TryRegisterCallBack(String Response,int ResponseCode) {
		try{

			// A null result means the reply could not be parsed, and it is reported as a
			// connection problem.
			RegisterObj = PubFun.GetJsonObject(Response);	
			if(RegisterObj == null){
				Toast.makeText(this, "Check Internet connection and try again ", Toast.LENGTH_LONG).show();
				StopProgressBar();
				return;
			}
			// Only an exact, lowercase "success" counts as a successful registration.
			if(PubFun.GetJsonStr(RegisterObj,"result").equals("success"))
			{                                      
				// The profile is saved and the dashboard opened only once the SMS verifies the number
				RegisterObj = PubFun.GetJsonObject(RegisterObj,"data");
				if (RegisterObj == null) {
					Toast.makeText(this, "Step 2 Registeration error, contact support on 000-55501234",Toast.LENGTH_LONG).show();
					StopProgressBar();
					return;
				} else {
					// The progress bar stays visible while the user answers the consent dialog.
					showMessage();	
				}
			}else{
				Toast.makeText(this, "Error Registering account please try again",Toast.LENGTH_LONG).show();
				StopProgressBar();
			}

		}catch(Exception e)
		{
			Logger.log("Error in TryRegistercallback"+e.toString(),true);
		}
	}

	/**
	 * Asks for consent before sending the SMS. AGREE calls sendSms, which starts the wait;
	 * DISAGREE or back closes the activity.
	 */
	private void showMessage(){
		try{
			showMessageDialog = new AlertDialog.Builder(
					Activity_Login.this).setTitle("Alert")
					.setMessage(R.string.sms_notification)
					.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendSms();
						}
					})
					.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showMessageDialog.dismiss();
							finish();
						}
					}) 
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								showMessageDialog.dismiss();
								finish();
							}
							return false;
						}
					}).show();

		}catch(Exception e){
			Logger.log("Error in showMessage $Activity_Login$"+e.toString(),true);
		}
	}

	/*******************************************************************************************************************
	 * FUNCTION NAME      : ShowProgressBar()
	 * DESCRIPTION        : Show Progress Bar to Whom we are authorizing and sending SMS
	 *******************************************************************************************************************/
	private void ShowProgressBar() {
		try{
			((TextView)findViewById(R.id.lbl_registerText)).setText("Authorizing number " +PubVar.Profile.UserName);		        	 
			((ProgressBar)findViewById(R.id.prg_progressBar)).setVisibility(View.VISIBLE);
		}catch(Exception e)
		{

			Logger.log("[Login] *ERROR* IN $ShowProgressBar$ :: error = "+e.toString(), true);
		}

	}
	/*******************************************************************************************************************
	 * FUNCTION NAME      : StopProgressBar()
	 * DESCRIPTION        : Stop Progress Bar to Whom we are authorizing and sending SMS
	 *******************************************************************************************************************/
	private void StopProgressBar() {
		try{
			((ProgressBar)findViewById(R.id.prg_progressBar)).setVisibility(View.GONE);
		}catch(Exception e)
		{

			Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = "+e.toString(), true);
		}

	}
	/*******************************************************************************************************************
	 * FUNCTION NAME      : LoginUser()
	 * DESCRIPTION        : Set local variables to registered user
	 *******************************************************************************************************************/
	private boolean LoginUser() {
		try{
			if(PubFun.SaveProfileData(RegisterObj))
			{
				StartHomeIntent();
				return true;
			}
		}
		catch(Exception e)
		{
			Logger.log("[Login] *ERROR* IN $LoginUser$ :: error = "+e.toString(), true);
		}
		return false;
	}

	/**
	 * One callback serves every web call from this activity: results named "SendSmsBulk@#" are
	 * only logged, and any other name is handled as the registration reply.
	 */
	public VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
		@Override
		public void FuncWebServiceCalBack(String FuncName,String Response,int ResponseCode,Map<String, String> inputParm) {
			if(FuncName.equalsIgnoreCase("SendSmsBulk@#")){
				Logger.log("SMS sent", true);
				return;
			}
			TryRegisterCallBack(Response,ResponseCode);
		}
	};
	// Start a thread waiting up to 1 minute for SMS verification
	 boolean SaveSetup = false;
	private void WaitFor1MinuteForSMSMessage() {
		try{
			Thread t = new Thread(){
				public void run() {
					final long currentTimeMillis = System.currentTimeMillis();
					// The deadline is 1*60*1000 = 60000 ms after the thread starts; checking once
					// per second gives about 60 checks.
					while(System.currentTimeMillis() < currentTimeMillis + 1*60*1000){
						try{
							if(PubVar.AppSettings.SMSVerified)
							{ 								
								// LoginUser saves the profile from RegisterObj and, on success,
								// starts the dashboard from this background thread.
								SaveSetup = LoginUser();	
								break;
							}
							else
								Thread.sleep(1*1000);
						}catch(Exception e){
							Logger.log("[Login] $WaitFor1MinuteForSMSMessage$ :: error = "+e.toString(), true);
						}
					}
					// The result is posted to the UI thread because views and toasts are touched
					// there.
					Activity_Login.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A timeout opens the existing-user screen, and verification with a
							// failed save shows an error. Verification with a successful save does
							// nothing more here, because LoginUser has already opened the
							// dashboard.
							if(!PubVar.AppSettings.SMSVerified){
								StopProgressBar();
								Intent intentReg = new Intent(Activity_Login.this, Activity_AlreadyUser.class);
								startActivity(intentReg);	
							}else if(!SaveSetup){
								StopProgressBar();
								Toast.makeText(Activity_Login.this, "Error Registering account please try again",Toast.LENGTH_LONG).show();
							}				
						}	
					});
				}								
			};			
			t.start();
		}catch(Exception e){
			Logger.log("[Login] *ERROR* IN $WaitFor1MinuteForSMSMessage$ :: error = "+e.toString(), true);
		}
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		try{

			if(id == R.id.btn_Submit)
			{
				// Registration is sent only when every field passes validation.
				if(checkValidation())
				{
					TryRegister();
				}
			}
			// This check is independent of the Submit check above; the ids are compared
			// separately.
			if(id==R.id.btn_alreadyUser)
			startActivity(new Intent(this,Activity_AlreadyUser.class));
		} catch(Exception e){
			Logger.log("Error in onClick $Activity_Login$"+e.toString(),true);
		}
	}
}
