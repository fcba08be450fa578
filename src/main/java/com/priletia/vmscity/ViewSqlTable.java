/*
 * Shows the contents of one database table in a WebView. The table name comes from the launching
 * intent's "TABLE" extra and is quoted into a SELECT. YkodeMini.CreateTag turns that SELECT into a
 * file, and the WebView loads its path. Links tapped in the page come back through WebViewBridge:
 * vms links not matched by the picture and location names go to Ykode.createTag, and links of
 * other schemes store their page and parameters in PubVar.map.
 */
package com.priletia.vmscity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class ViewSqlTable extends Activity {
    WebView WebViewObj;
    private Fragment fragment = null;
    private Bundle bundleActivityView = new Bundle();
    VMS3DB vmsDb = null;
    Ykode ykode = new Ykode();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            ykode = new Ykode();
            Bundle extras = getIntent().getExtras();
            vmsDb= new VMS3DB( ViewSqlTable.this);
            // Stays "" when the intent has no extras, and the query then names an empty quoted
            // table.
            String TableName="";
            if (extras != null) {
                 TableName=extras.getString("TABLE");
            }
            setContentView(R.layout.mywebview);
            TextView tv = (TextView)findViewById(R.id.playschoolname);
            // The same title is shown whatever table is chosen, with PubVar.CurrentBranchName
            // appended after "@".
            tv.setText("Example Nursery @" + PubVar.CurrentBranchName);
            WebViewObj = (WebView) findViewById(R.id.webViewObj);
            ShowReport(TableName);
        } catch (Exception error) {Logger.Console("[FragmentHomework] *ERROR* IN $onCreateView$ :: error = "+error.toString());}
    }
    private void ShowReport( String TableName)
    {
        try {
        String sql ="Select * from " + quoteIdentifier(TableName);
        YkodeMini yk=new YkodeMini();
        int flag=0;
        String Html=yk.CreateTag(sql,flag,TableName,"name");
        SetWebViewCallBack();
        WebViewObj.loadUrl("file://" + Html);
        }catch (Exception error) {Logger.Console("[FragmentHomework] *ERROR* IN $ShowReport$ :: error = "+error.toString());}
    }
    /**
     * Wraps the name in double quotes and doubles each quote inside it, so SQLite reads the whole
     * name as one identifier; for example, my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    private void SetWebViewCallBack()
    {
        try {
            WebViewBridge WebBridge = new WebViewBridge();
            WebBridge.BridgeWebView(this.WebViewObj, new WebViewBridge.CallBack() {
                public void Call(String url, String page, String param, String scheme) {
                    if (scheme.equalsIgnoreCase("vms")) {
                        if(page.equalsIgnoreCase("getpicture") ||page.equalsIgnoreCase("getlocation") ||page.equalsIgnoreCase("getvideo") ||page.equalsIgnoreCase("getmultiimage")) {

                        } else if (url.contains("showpictures")) {
                            String id= url.substring(url.lastIndexOf("=") +1, url.length());

                        } else if (url.contains("getpicture")) {

                        } else  {
                        GetTag(page,param);
                                    }

                    } else {
                        // Links of other schemes that carry a page= value are stored in the shared
                        // PubVar.map keyed by page, so a later link with the same page replaces
                        // the earlier parameters.
                        if(page.length()>0)
                        {
                            PubVar.map.put(page, param);

                        }

                    }
                }
            });
        } catch (Exception e) {
            Logger.log("error in SetWebViewCallBack [ViewAlerts]" + e.toString(), true);
        }
    }
    /**
     * Passes the tapped page name in every name slot of createTag and the link's whole query
     * string as the value.
     */
    private String GetTag( String CellName,String Value)
    {
       String RetVal =ykode.createTag(vmsDb, CellName,"G", CellName, "N",  Value, CellName,CellName);
        return RetVal;
    }
}
