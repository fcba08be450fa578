/*
 * Shows the complaint types stored in the COMPLAINTTYPE table as a list and routes a tap on one of
 * them. onCreate calls ShowComplaintList, which finds the ListView. PopulateComplaintData then
 * binds a fresh adaptor over ArrayComplaintData and fills it through FillComplaintData. Tapping
 * the type named "suggestion feedbacks" opens an email chooser. Any other type opens
 * ActivityNewComplaint with its ID and name as the "complaintid" and "complaintname" extras.
 */
package com.priletia.vmscity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_ComplaintList extends Activity {
 
	TextView centerName;
	private ComplaintDataAdaptor ArrayComplaintDataAdaptor;
	private ListView lstComplaintList;
	private String strInternalCategoryName = "";
	String strComplaintID = "";
	
	private ArrayList<ComplaintData> ArrayComplaintData = new ArrayList<ComplaintData>();
	private String NotifiationType = "";

	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);    
	    
		try {
			setContentView(R.layout.activity_complainttype);
			ShowComplaintList();
			
		} catch (Exception e) {
			Logger.log("[Activity_ComplaintList]:[onCreate]: "+e.toString(), true);
		}	
    }	

	private void PopulateComplaintData() {
		 
	       try {
	    	  	    			
	    	   ArrayComplaintData = new ArrayList<ComplaintData>();

			 // The click handler reads ArrayComplaintData by position, so it relies on the adaptor
			 // showing this same list in the same order.
			 ArrayComplaintDataAdaptor = new ComplaintDataAdaptor(this,0, ArrayComplaintData);
			 
	         lstComplaintList.setAdapter(ArrayComplaintDataAdaptor);	           

	     	 // An empty category loads every complaint type.
	     	 FillComplaintData("");
	          
	     	lstComplaintList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	         	public void onItemClick(AdapterView<?> parent, final View view,
	               int position, long id) { 
	               try {
	            	   strComplaintID = ArrayComplaintData.get(position).ComplaintID;
	            	   String strComplaintName = ArrayComplaintData.get(position).ComplaintName;
	                   // The match ignores case, so "Suggestion Feedbacks" also goes to email.
	                   if(strComplaintName.equalsIgnoreCase("suggestion feedbacks")){
	                       sendEmail();
	                   }else{
	                       startActivity(new Intent(Activity_ComplaintList.this, ActivityNewComplaint.class)
	                                       .putExtra("complaintid", strComplaintID)
	                                       .putExtra("complaintname", strComplaintName));
	                   }
	               } catch (Exception ex) {			
	            	   Logger.log("SelectChild OnClickList "+ ex.toString(), true);
	               }
	         	}	        
	         });
	         
            } catch (Exception e) {
                Logger.log("PopulateData "+ e.toString(), true);
            }
	    }
    private void sendEmail() {

        try{
            // ACTION_SENDTO with a mailto URI lets only email apps handle the intent, and the
            // chooser lists them.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto","feedback@mail.example",
                    null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help or Feedback");
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }catch(Exception e){
            Logger.Console("error in sendEmail ViewHome"+e.toString());
        }
	}
	
	 private void FillComplaintData(String strCategory)
	    {
	       try {
	      	 	 // Database access goes through the shared AppContext, which another screen must
	      	 	 // have set before this one opens.
	      	 	 VMS3DB db = new VMS3DB(PubVar.AppSettings.AppContext);   
	      	 	 Cursor cursorComplaintTypes = null;      	      	 	 	      	     	 	 
	      	 	 // The adaptor is cleared first, so repeated fills don't stack duplicate rows.
	      	 	 ArrayComplaintDataAdaptor.clear();
	      	 	
		
				// A non-empty category is matched as a name prefix: "Wat" loads the names that
				// start with "Wat".
				if(strCategory.length() > 0)
					cursorComplaintTypes = db.FireQuery("SELECT DISTINCT COMPLAINTTYPEID, COMPLAINTNAME, COMPLAINTIMAGELOCALPATH FROM COMPLAINTTYPE " +
												"WHERE COMPLAINTNAME LIKE '"+strCategory+"%'"); 
				else
					cursorComplaintTypes = db.FireQuery("SELECT DISTINCT COMPLAINTTYPEID, COMPLAINTNAME, COMPLAINTIMAGELOCALPATH FROM COMPLAINTTYPE");
				
	      	 	 // The do-while reads a row before moving, so it relies on FireQuery returning the
	      	 	 // cursor on its first row. With no rows, the list stays empty.
	      	 	 if((cursorComplaintTypes!=null) && (cursorComplaintTypes.getCount() > 0))
	      	 	 {
	      	 		 do{
	      	 			 ArrayComplaintDataAdaptor.add(new ComplaintData(cursorComplaintTypes));	      	 				      	 			
	      	 		 }while(cursorComplaintTypes.moveToNext());
	      	 		 ArrayComplaintDataAdaptor.notifyDataSetChanged();
	      	 		 cursorComplaintTypes.close();	      	 		
	      	 	 }    	        	 
	      	 	 
	       } catch (Exception e) {
	      	 Logger.log("Error in [FIllChildData] in Activity_ComplaintList"+e.toString(), true);
	       }
	    }
	
	
	 private void ShowComplaintList(){
	    	 
		    try { 
		    	// The layout is set again here before the ListView lookup, and that lookup must
		    	// come before PopulateComplaintData uses lstComplaintList.
		    	setContentView(R.layout.activity_complainttype);

		    	 // Find the ListView resource.   
		    	 lstComplaintList = ( ListView )findViewById(R.id.lst_ComplaitType);	

		    	 PopulateComplaintData();
		    	 
		    }catch (Exception e) {
		      	 Logger.log("[Activity_ComplaintList]:[showComplaintList]: "+e.toString(), true);
		    }
	 }
	 
}
