/*
 * Shows a city dashboard inside one WebView. When the activity is created, it starts the master
 * service if no main task thread is recorded, then loads the news-feed page. The page address is
 * built from the profile's member id, auth key and city id. On every resume, it checks that both
 * the GPS and network location providers are on: if so it starts the location service, otherwise
 * it prompts for location settings, and then it reloads the feed. Buttons switch the WebView to
 * other server pages or open the complaint and table-viewer screens. A bridge callback answers
 * page requests through a JavaScript call or with HTML generated locally from a raw template.
 */
package com.priletia.vmscity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Activity_Dashboard extends Activity implements View.OnClickListener {

	/**
	 * The single WebView that receives every page, generated file and JavaScript reply; it is set
	 * in onCreate, so onBackPressed and showPage assume onCreate got past setContentView.
	 */
	WebView webViewobj=null;
	LocationService objLocation = null;
	/**
	 * Fetched on the first onResume and reused on later resumes.
	 */
	LocationManager lm = null;
	VMS3DB vmsDb = null;
	Ykode ykode = null;
	/**
	 * Stays empty if onCreate throws before it is set; the files that CreateHTMLFile writes go
	 * here.
	 */
	String OutPutDirectoryPath="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_dashboard);
		try{
			webViewobj = (WebView) findViewById(R.id.web_content);
			ykode = new Ykode();
			vmsDb = new VMS3DB(this);
			webViewobj = (WebView)findViewById(R.id.web_content);
			// Resolves to <internal files dir>/<AppName>/TagOutFiles, which is private to the app.
			OutPutDirectoryPath = getFilesDir().getAbsolutePath()+"/"+PubVar.AppSettings.AppName+"/TagOutFiles";

			// Starting the service only when no main task thread is recorded keeps repeated
			// dashboard launches from starting it again.
			if(PubVar.MainTaskThread == null) 
			{
				Intent service = new Intent(getApplicationContext(), MasterService.class);
				startService(service);
			}			
			// The profile must already be loaded, because its member id, auth key and city id go
			// into the query string.
			showPage("http://portal.example/webservice.asp?page=vmscity_NewsFeed&userid="+PubVar.Profile.MemberId+"&authkey="+PubVar.Profile.AuthKey+"&cityid="+PubVar.Profile.CityID);
		}catch(Exception e){
			Logger.log("error in onCreate $Activity_Dashboard$"+e.toString(),true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Both branches run the same provider check; the else branch only obtains the
			// LocationManager first.
			if(lm!=null){
				// Both providers must be enabled; if either is off, the dialog appears instead,
				// and this happens again on each resume until both are on.
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					Intent i=new Intent(getApplication(),LocationService.class);
					startService(i);
				}else{
					chekGpsEnabled();
				}
			}else{
				lm=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					Intent i=new Intent(getApplication(),LocationService.class);
					startService(i);
				}else{
					chekGpsEnabled();
				}
			}
			// Because onResume follows onCreate, the feed is requested a second time on first
			// launch.
			showPage("http://portal.example/webservice.asp?page=vmscity_NewsFeed&userid="+PubVar.Profile.MemberId+"&authkey="+PubVar.Profile.AuthKey+"&cityid="+PubVar.Profile.CityID);
		}catch(Exception e){
			Logger.log("error in on resume $Activity_Dashboard$"+e.toString(),true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web history only while the WebView has focus and has history;
		// otherwise the activity closes.
		if (webViewobj.isFocused() && webViewobj.canGoBack()) {
			webViewobj.goBack();
		} else {
			super.onBackPressed();
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void chekGpsEnabled(){
		try {
			// OK opens the system location settings and Cancel only closes the dialog; the
			// providers are checked again on the next onResume.
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("Dear use please make your gps enable for serve your complaint better.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dialog.dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception e){
			Logger.log("error in chekGpsEnabled $ActivityNewComplaint$"+e.toString(), true);
		}

	}

	//*********************************** YKODEMINI ***********************************************
	private void ShowTag(String page,String Query)
	{
		// Fills every %%name%% placeholder in the raw tagtemplate with the HTML from
		// ykode.createTag. A placeholder named page, in any case, uses the requested page; every
		// other placeholder uses its own name. For example, %%header%% and %%page%% with page
		// "alerts" give two calls, one with "header" and one with "alerts".
		try{
			String TotalHTML =PubFun.GetRawFileInString(R.raw.tagtemplate,Activity_Dashboard.this);
			String Values[] = ykode.findTagList(TotalHTML, "%%");
			// When findTagList returns null, the whole template is replaced by the single tag for
			// the page.
			if(Values ==null){
				TotalHTML = ykode.createTag(vmsDb, page, "G", page, "N", Query, page, page);				
			}else{
				for(int i=0;i < Values.length;i++){
					String TAG = "%%"+Values[i]+"%%";
					String TagValue = Values[i];	
					if(Values[i].equalsIgnoreCase("page"))
						TagValue = page;
					String TagHTML = ykode.createTag(vmsDb, TagValue, "G", TagValue, "N", Query, TagValue, TagValue);					
					TotalHTML = PubFun.replaceAll(TAG, TagHTML, TotalHTML, true);                  
				}
			}
			// The file name is fixed, so each call overwrites the page generated before it.
			String HTMLFile=CreateHTMLFile(TotalHTML,"TagName");
			String url = "file://" + HTMLFile;
			webViewobj.loadUrl(url);
		}catch(Exception e){
			Logger.log("Error "+e.toString(), true);
		}
	}

	/**
	 * Writes the HTML to <OutPutDirectoryPath>/<FileName>.html, replacing any existing file, and
	 * returns that path, or "" if any step throws.
	 */
	private String CreateHTMLFile(String TotalHTML,String FileName)
	{

		try{
			String FilePath=""+OutPutDirectoryPath;
			FilePath = FilePath+"/"+FileName+".html";
			String DirPath = OutPutDirectoryPath;
			File OutputDir=new File(DirPath);
			if(!OutputDir.exists()){
				// mkdir creates only the last directory level; the mkdirs calls below also create
				// any missing parents.
				OutputDir.mkdir();
			}
			File file=new File(FilePath);
			if(file.exists()){
				file.delete();
				file.getParentFile().mkdirs();
			}else{				
				file.getParentFile().mkdirs();
			}
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, false));
			bufferedWriter.append(TotalHTML);
			bufferedWriter.close();
			return FilePath;
		}
		catch(Exception e){
			Logger.log("error in CreateHTMLFILE YKODEMINI"+e.toString(),true);
			return "";
		}
	}
	/**
	 * Hooks WebViewBridge into the WebView. Requests of type "vms" are answered by calling the
	 * page's callbackfromandroid function; any other type with a non-empty page records page to
	 * query in PubVar.map and renders the page through ShowTag.
	 */
	private void SetWebViewCallBack(){
		try{
			WebViewBridge wb=new WebViewBridge();
			wb.BridgeWebView(webViewobj, new WebViewBridge.CallBack() {
				@Override
				public void Call(String URL,String Page,String Query,String Type) {
					if(Type.equalsIgnoreCase("vms"))
					{
						if(Page.equalsIgnoreCase("getpicture")){
						}else if(Page.equalsIgnoreCase("getlocation")){
							webViewobj.loadUrl("javascript:callbackfromandroid('getlocation','LatLon');");

						}else if(Page.equalsIgnoreCase("getvideo")){

						}else if(Page.equalsIgnoreCase("getmultiimage")){

						}else if(URL.contains("showpictures")){
							String path=URL.substring(URL.lastIndexOf("=")+1,URL.length());

						}else if(URL.contains("getpicture")){
						}else{
							// Any unmatched vms page gets its tag HTML passed back as the second
							// argument of the JavaScript call, inside single quotes.
							String tagValue=GetTag(Page,Query);
							webViewobj.loadUrl("javascript:callbackfromandroid('"+Page+"','"+tagValue+"');");
						}
					}
					else
					{
						if(Page.length() > 0)
						{
							PubVar.map.put(Page, Query);
							ShowTag(Page,Query);        	

						}
					}
				}
			});
		}catch(Exception e){
			Logger.log("error in SetWebViewCallBack [ViewAlerts]"+e.toString(),true);
		}
	}
	/*************************************************************************************************************************************************************************
	 * FUNCTION			:	TO SHOW PAGE IN WEB VIEW AND CHECK NETWORK BASED ON THAT 
	 * String Data 		: 	IS PASSED CONTAINING FULL URL
	 ************************************************************************************************************************************************************************/   
	private void showPage(String data) {
		// Server pages load only when mobile data is enabled. Each load installs a client that
		// keeps followed links inside this WebView; when offline, a bundled page and a toast are
		// shown instead.
		try{       
			if(PubFun.Network.isDataEnable(this))
			{
				webViewobj.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				webViewobj.loadUrl(data); 
			}
			else
			{
				webViewobj.loadUrl("file:///android_res/raw/no_internet.html");
				Toast.makeText(this,"No Net Connection Please try again",Toast.LENGTH_LONG).show();
			}
		}catch(Exception e)
		{
			Logger.log("Error in showpage "+e.toString(),true);
		}	

	}

	//**************************************** YKODEMINI *****************************************
	private String GetTag(String Page,String Query)
	{
		// Uses the same createTag argument pattern as ShowTag, with the page name in every name
		// position.
		String TagHTML = ykode.createTag(vmsDb, Page, "G", Page, "N", Query, Page, Page);
		return TagHTML;
	}

	@Override
	public void onClick(View v) {
		int id= v.getId();
		// This table-viewer intent is built on every click but started only by the four table
		// entries, which name their table in the "TABLE" extra.
		Intent i = new Intent(getBaseContext(),ViewSqlTable.class);
		switch(id){
		case R.id.btn_newsFeed:
			showPage("http://portal.example/webservice.asp?page=vmscity_NewsFeed&userid="+PubVar.Profile.MemberId+"&authkey="+PubVar.Profile.AuthKey+"&cityid="+PubVar.Profile.CityID);
			break;
		case R.id.btn_newComplaint:
			startActivity(new Intent(this,Activity_ComplaintList.class));
			break;
		case R.id.btn_deptInfo:	        	 
			showPage("http://portal.example/webservice.asp?page=vmscity_deptInfo&userid="+PubVar.Profile.MemberId+"&authkey="+PubVar.Profile.AuthKey+"&cityid="+PubVar.Profile.CityID);
			break;
		case R.id.btn_trackStatus:
			// Sets the shared DownloadTags flag before loading the status page; nothing in this
			// class clears it.
			PubVar.AppSettings.DownloadTags = true;
			showPage("http://portal.example/webservice.asp?page=vmscity_ComplaintStatus&userid="+PubVar.Profile.MemberId+"&authkey="+PubVar.Profile.AuthKey+"&cityid="+PubVar.Profile.CityID);
			break;   


		case R.id.txt_complaintstype:
			i.putExtra("TABLE","COMPLAINTTYPE");
			startActivity(i);		        	 
			break;

		case R.id.txt_complaints:
			i.putExtra("TABLE","COMPLAINTS");
			startActivity(i);
			break;
		case R.id.txt_images:
			i.putExtra("TABLE","IMAGES");
			startActivity(i);
			break;
		case R.id.txt_setup:
			i.putExtra("TABLE","SETUP");
			startActivity(i);

			break;	        
		}			

	}
}
