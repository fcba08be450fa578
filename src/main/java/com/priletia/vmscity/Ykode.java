/*
 * Expands [<$>]-delimited tags in page text by looking each tag up in the tagnames table and
 * rendering that row, which can be a query whose rows fill an HTML template, a command that is
 * executed, or a small script. createTag is the entry point. It calls processTag, which binds
 * %%NAME%% placeholders as SQL arguments, runs the query and hands the cursor to SqlFormat and
 * sql_FormatDataSet; any tags left in the output are expanded again through addDynamicTags.
 * processSubTagsInTag and bindSubTagsInSql take placeholder values from three hashtables shared by
 * all these methods, searched in the order session, tag parameters, request data. SETSESSION tags
 * and genericAddToDB write to the session, so later tags on the same instance see those values.
 */
package com.priletia.vmscity;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ykode 
{
	/**
	 * Request values, the last source consulted when a placeholder is filled; getRequest reads
	 * them and gives "" for a missing key.
	 */
	Hashtable<String,String> MyRequestData = new Hashtable<String,String>();
	/**
	 * Values kept across calls on this instance, consulted before tag parameters and request data,
	 * and filled by SETSESSION tags and by genericAddToDB.
	 */
	Hashtable<String,String> MySession = new Hashtable<String,String>();
	String TagNameTableName = "tagnames";
	/**
	 * Marks both ends of a dynamic tag in page text, as in [<$>]NAME?A=1[<$>]; mergeAndMail also
	 * uses it to split a filled template into subject and body.
	 */
	String TagDelimeter = "[<$>]";
	int TagDeliLen = TagDelimeter.length();
	/**
	 * Separates header, row template and footer inside TAGTEMPLATE; SqlFormat searches for it
	 * literally with indexOf.
	 */
	String HeaderFooterDeli = "[<$>]HF";
	int HeaderFooterDeliLen = HeaderFooterDeli.length();
	/**
	 * Passed to every query call, and overwritten with the exception text when genericAddToDB
	 * fails.
	 */
	String YkodeDbError = "";
	
	
	/**
	 * Gives "" instead of null for a missing key; a null key makes Hashtable.get throw, the
	 * exception is caught, and that case also gives "".
	 */
	public final String GetHashData(Hashtable<String,String> mydata, String key)
	{
		String retval = "";
		try{
			retval = mydata.get(key);
			if(retval == null) retval = "";
		}
		catch(Exception e){}
		
		return retval;
	}
	
	public final String getRequest(String key)
	{
		String retval = "";
		retval = GetHashData(MyRequestData,key);
		return retval;
	}

	public final String getSession(String key)
	{
		String retval = "";
		retval = GetHashData(MySession,key);
		return retval;
	}
	
	/**
	 * Hashtable rejects null keys and values, so such a put throws and is only logged, leaving the
	 * session unchanged.
	 */
	public final void setMySession(String key, String val )
	{
		try{
			MySession.put(key,val);
		}
		catch(Exception e)
		{
			Logger.log(e.toString(), true);
		}
	}
	
	/**
	 * Renders one tag and puts its output into mainpageData in place of convertedtockenname, the
	 * full delimited token, through PubFun.replaceAll. A SETSESSION tag with parameters only
	 * copies them into the session and renders as empty text; any other tag is looked up in the
	 * tagnames table by trimmed, case-insensitive name. On an exception the error text is appended
	 * to what was built so far and goes into the page instead, so a failing tag shows its error
	 * where it stood.
	 */
	public final String createTag( VMS3DB dbobj, String tagname, String mpblockname, String mainpageData, String doreturn, String param, String pageblockseq, String convertedtockenname)
	{
		String retval = "";
		String tmptagname = tagname;
		Hashtable<String,String> tmpparam = new Hashtable<String,String>();
		try{
			// With an empty parameter string, SETSESSION falls through to a normal table lookup.
			if(!(param.trim().equals("")) && tagname.equals("SETSESSION"))
			{
			
				// Enter Session
				tmpparam = splitParameters(param);
				Set set = tmpparam.entrySet();
				Iterator i = set.iterator();
				while(i.hasNext()){
					Map.Entry me = (Map.Entry)i.next();
					setMySession( (String) me.getKey(), (String) me.getValue()  );
				}
				
				
			}
			else
			{

				// Single quotes in the name are doubled so it stays inside its SQL string literal.
				Cursor rs = dbobj.YkodeFireQuery("select * from "+TagNameTableName+" where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('"+tagname.replace("'","''")+"')))",YkodeDbError,null);
				
				if(rs == null)
					retval = "<br><center><b>Tag: "+tagname+" is Missing</center></b>";
				else
				{
					// kept as the prefix of the error text if processTag throws
					retval = tmptagname;
					retval = processTag(tagname, dbobj, rs, mpblockname, param);
					rs.close();
				}
			}

			// Output may itself contain tags. Each pass of addDynamicTags expands every tag it
			// finds, and the next search starts one past the previous hit, so the loop ends once
			// no delimiter remains at or beyond that position.
			int tagpos = retval.indexOf(TagDelimeter);
			while( tagpos >= 0 )
			{
				retval = addDynamicTags( dbobj, mpblockname,  retval,   tmptagname);
				tagpos = retval.indexOf(TagDelimeter, tagpos + 1);
			}
		
			
			retval = PubFun.replaceAll(convertedtockenname, retval, mainpageData, true);
		}
		catch(Exception ee)
		{
			retval += ee.toString();
			Logger.log(ee.toString(), true);
			retval = PubFun.replaceAll(convertedtockenname, retval, mainpageData, true);
		}
		
		return retval;
	}
	
	/**
	 * Finds each delimited tag in mainpageData and renders it with createTag, passing the updated
	 * text into the next call so the replacements accumulate. Text after the first ? is the tag's
	 * parameter string: for [<$>]LIST?ID=4[<$>] the name is LIST, the parameters are ID=4, and the
	 * token replaced is the whole delimited text. Input with no tag is returned unchanged.
	 */
	public final String addDynamicTags( VMS3DB dbobj, String mpblockname, String mainpageData,  String oldtagname)
	{
		String retval = mainpageData;
		
		String[] taglist = findTagList(mainpageData, TagDelimeter);
		
		if(taglist == null)
		return mainpageData;
		
		int noofrequest = taglist.length-1;
		
		for(int i = 0; i<= noofrequest; i++)
		{
			String currtag = PubFun.IsNull(taglist[i].trim());
			
			if( currtag.length() > 0)
			{
				String currparam = "";
				String currtagname = currtag;
				
				if(currtag.indexOf("?")+1 > 0)
				{
					currparam = currtag.substring(currtag.indexOf("?")+1);
					currtagname = currtag.substring(0, currtag.indexOf("?"));
				}
				retval = createTag(dbobj, currtagname, mpblockname, retval,"N",currparam, oldtagname, TagDelimeter+currtag+TagDelimeter);
			}
		}
		
		return retval;
	}

	
	/**
	 * Returns the texts between pairs of delimiters, or null when there are none. The closing
	 * delimiter is searched from one past the opening one, and after an accepted tag the next
	 * opening is searched past the closing one. With %% a candidate holding a space after its
	 * first character is rejected and its closing %% is tried as the next opening: in A%%b c%%N%%,
	 * "b c" is dropped and the result is [N].
	 */
	public final String[] findTagList(String bodyline, String deli)
	{
		List<String> taglist = new ArrayList<String>();
		String[] strary;
		int k = 0 , idelilen;
		int istartdeli, ienddeli, nextsearch;
		String currtag;
		
		if(deli == null)
		idelilen = 0;
		else	
		idelilen = deli.length();
		
		 istartdeli = bodyline.indexOf(deli);
		 
		 while(istartdeli >= 0 ){
			 
			 nextsearch = istartdeli + 1;
			 
			 ienddeli = bodyline.indexOf(deli, nextsearch);
			 // An opening delimiter with no closing one ends the scan.
			 if(ienddeli <= 0)
			 break;
			 
			 currtag = bodyline.substring(istartdeli+idelilen, ienddeli);
			 
			 // means not tag coz tag has no spaces
			 if(!deli.equals("%%") || currtag.indexOf(" ") <= 0 )
			 {
				 taglist.add(currtag);
				 nextsearch = ienddeli + 1;
				 k++;
			 }
			 
			 istartdeli = bodyline.indexOf(deli, nextsearch);
			 
		 }
		
		if(k > 0)
		{
			strary = new String[taglist.size()];
			strary = taglist.toArray(strary);
		}
		else
		{
			strary = null;
		}
		
		return strary;
		
	}

	
	/**
	 * Renders one tagnames row, with TAGTYPE picking the handling. SQLFORMAT and STATIC fill
	 * TAGTEMPLATE from placeholders alone when TAGVALUE is under two characters, and otherwise run
	 * TAGVALUE as a query and format its rows. COMMAND executes TAGVALUE, SCRIPT calls
	 * scriptFunction, EMAIL yields nothing and any other type yields an error text. Exceptions
	 * become the result text instead of propagating.
	 */
	public final String processTag( String searchtag, VMS3DB dbobj, Cursor rs , String mainpageData, String param  ) 
	{
		String retval = "";
		Hashtable<String,String> tmpparam = new Hashtable<String,String>();
		ArrayList<String> SqlArgs = new ArrayList<String>();
		String tagname = "";
		try
		{
			tagname = PubFun.isNULL(rs,"TAGNAME","");
			String tagval = PubFun.isNULL(rs,"TAGVALUE","");
			String contenttype = PubFun.isNULL(rs,"TAGTYPE","").trim().toUpperCase();
			String dyquery = PubFun.isNULL(rs,"TAGTEMPLATE","");

			PubFun.isNULL(rs,"NOTFOUNDMESSAGE","");
			
 			// A parameter string of one character is too short to hold a NAME= pair and is
 			// ignored.
 			if(param.trim().length() > 1)
			tmpparam = splitParameters(param);
			
			if(contenttype.equalsIgnoreCase("SQLFORMAT") || contenttype.equalsIgnoreCase("STATIC"))
			{
				if(tagval.trim().length() < 2)
				{
					retval += processSubTagsInTag(  dyquery, tmpparam  );
				}
				else
				{
					// Placeholders are bound before dynamic tags are expanded, so bound values sit
					// in SqlArgs and are not scanned for tags. %20 in the SQL text becomes a space
					// afterwards; bindSubTagsInSql already does the same to each value.
					tagval = bindSubTagsInSql(  tagval,   tmpparam, SqlArgs  );
					 
					tagval = addDynamicTags( dbobj, mainpageData,  tagval,   tagname);
					
					tagval = tagval.replaceAll("%20"," ");
					// The bound values are passed as selection arguments, in the order their ?
					// marks appear.
					Cursor myrs1 = dbobj.YkodeFireQuery( tagval ,YkodeDbError, SqlArgs.toArray(new String[0]));
					
					// RegularSQL Reporting
					retval += SqlFormat(myrs1, rs,  tmpparam, 1,true);
					if(myrs1 != null)
						myrs1.close();
				}
				
				
			}
			else
			if(contenttype.equals("COMMAND"))
			{
				// A COMMAND tag renders as empty text, and its effect is the statement run against
				// the database.
				tagval =  addDynamicTags( dbobj, mainpageData, bindSubTagsInSql(  tagval,   tmpparam, SqlArgs  ) ,   tagname);
				tagval = tagval.replaceAll("%20"," ");
				dbobj.YkodeExecuteQuery(tagval,YkodeDbError, SqlArgs.toArray(new String[0]));
				
					
				dyquery = processSubTagsInTag(  dyquery,   tmpparam  );
			}
			else
			if(contenttype.equals("EMAIL"))
			{
			}
			else
			if(contenttype.equals("SCRIPT"))
			{
				retval += scriptFunction(tagname, dyquery, contenttype, tagval,tmpparam);
			}
			else				
			{
				retval +=  "Invalid Content Type - "+tagname;
			}
			
			
			
			retval = PubFun.replaceAll(tagname, retval, searchtag, true);
			
		}
		catch(Exception e)
		{
			retval = PubFun.replaceAll(tagname, e.toString(), searchtag, true);
		}

		return retval;
	}
		
	/**
	 * Acts only for apk_checkfile, in any case: it returns the FILE parameter when that path
	 * exists and notfound.png when it does not. Every other name gives "".
	 */
	private String scriptFunction( String tagname, String dyquery, String contenttype, String tagval, Hashtable<String ,String> tmpparam)
	{
		String retval = "";
		if(tagname.equalsIgnoreCase("apk_checkfile"))
		{
			retval  = GetHashData(tmpparam,"FILE");
			File fi = new File(retval);
			if( ! fi.exists())
			{
				retval = "notfound.png";
			}
		}
		
		
		return retval;
	}

	/**
	 * Replaces each placeholder that findTagList finds with the first value found for its trimmed,
	 * upper-cased name in the session, then tmpparam, then request data. Matching ignores case, so
	 * %%id%% and %%ID%% take the same value, and a tag with no value anywhere stays as written.
	 * Afterwards ~~ becomes %%, so a template can emit a literal %% that is not read as a
	 * placeholder; this runs only when at least one tag was found.
	 */
	public final String processSubTagsInTag( String dyquery, Hashtable<String ,String> tmpparam  ) 
	{
		String retval =dyquery;
		char repchar1 = 37;
		String reptagpattern = "(?i)%%TAGNAME%%";
		String currtag = "";
		
		String[] taglist = findTagList( dyquery, "%%");
		
		if(taglist != null)
		{
		
			for(int i = 0; i < taglist.length; i++)
			{
				currtag = taglist[i].toUpperCase().trim();
				
				if(currtag.length() > 0)
				{
					reptagpattern = ("(?i)"+repchar1)+repchar1+currtag+(repchar1)+repchar1;
					
					// Lookups use the upper-cased name, so only keys stored in upper case match;
					// splitParameters stores its keys that way.
					if(MySession.containsKey(currtag))
					{
						// quoteReplacement keeps $ and \ in a value from being read as group
						// references.
						retval = retval.replaceAll( reptagpattern, Matcher.quoteReplacement(MySession.get(currtag)) );
					}
					else
					if(tmpparam.containsKey(currtag))
					{
						retval = retval.replaceAll( reptagpattern, Matcher.quoteReplacement(tmpparam.get(currtag)) );
					}
					else
					if( MyRequestData.containsKey(currtag))
					{
						retval = retval.replaceAll( reptagpattern, Matcher.quoteReplacement(MyRequestData.get(currtag)) );
					}
				}
				
			}
			
			retval =  retval.replaceAll("~~","%%");
		}
		
		return retval;
	}

	/**
	 * processSubTagsInTag for a query that is run: each %%NAME%% that has a value becomes a ? and
	 * the value, with %20 read as a space like the query text, is added to Args in order. Inside a
	 * quoted literal the literal is closed around it, so 'A%%NAME%%' becomes 'A' || ? || ''.
	 */
	public final String bindSubTagsInSql( String dyquery, Hashtable<String ,String> tmpparam, ArrayList<String> Args )
	{
		StringBuffer retval = new StringBuffer();
		// A name that contains % or whitespace is not treated as a placeholder.
		Matcher tags = Pattern.compile("%%([^%\\s]+)%%").matcher(dyquery);
		int quotes = 0, from = 0;
		boolean found = false;
		while(tags.find())
		{
			// Counts apostrophes in the text since the previous tag; an odd running total means
			// the tag sits inside a quoted literal. A doubled '' inside a literal adds two and
			// leaves the parity unchanged.
			for(int i = from; i < tags.start(); i++)
				if(dyquery.charAt(i) == '\'') quotes++;
			from = tags.end();
			found = true;
			String currtag = tags.group(1).toUpperCase().trim();
			String value = MySession.containsKey(currtag) ? MySession.get(currtag) : tmpparam.containsKey(currtag) ? tmpparam.get(currtag) : MyRequestData.get(currtag);
			if(value == null)
			{
				// An unknown name is copied back unchanged and adds no argument, so the ? marks
				// and Args stay in step.
				tags.appendReplacement(retval, Matcher.quoteReplacement(tags.group()));
				continue;
			}
			Args.add(value.replaceAll("%20"," "));
			tags.appendReplacement(retval, quotes % 2 == 1 ? "' || ? || '" : "?");
		}
		tags.appendTail(retval);
		// When no placeholder matched, the input is returned as it is and ~~ is not converted.
		return found ? retval.toString().replaceAll("~~","%%") : dyquery;
	}
			
	
	/**
	 * Appends to mainpageData a hidden form and a script that resubmit the page with
	 * sqlreportpagenumber set, then a "Page x of n" line with numbered links; here noofrows is the
	 * page count. The current page is bold and has no link, and a line break follows each page
	 * number that is a multiple of 20. On failure the exception text is returned.
	 */
	public final String makeSqlReportPageLinks( int noofrows,  int pagenumber,int noofrecords, String mainpageData)
	{
		String retval = "";
		try
		{
		
		retval = mainpageData;
		
		retval += "<form name = 'tagsqlreport_autosubmit' action = '  ' method = post >";
			
		retval += "<input type = 'hidden' name =  'sqlreportpagenumber' value = '1'> ";
		
		retval += "</form>";
		
		retval += "<SCRIPT LANGUAGE='javascript'>\r\n" ;
		
		retval += "function MakeSqlReportPageLinkSubmit(i)\r\n{\r\n";
		
		retval += "document.tagsqlreport_autosubmit.sqlreportpagenumber.value = i;\r\n";
		
		retval += "document.tagsqlreport_autosubmit.submit();  \r\n}\r\n</SCRIPT>\r\n";
		
		retval += "Page <B>"+pagenumber + "</B> of " + noofrows;
		
		retval += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Select Page : %%PREVIOUSPAGE%% ";
		
		int temppagenumber1;
		int temppagenumber2;
		
		// With more than ten pages only a window around the current page is listed, shifted to
		// stay in range. For 30 pages at page 2 the window -3..7 becomes 1..10, and at page 29 the
		// window 24..34 becomes 21..30.
		if ( noofrows > 10)
		{
			int kntpagesbeforeandafter = 5;
			temppagenumber1 = pagenumber - kntpagesbeforeandafter;
			temppagenumber2 = pagenumber + kntpagesbeforeandafter;
			
			if(temppagenumber1 < 1)
			{
				temppagenumber2 += (temppagenumber1 * -1);
				temppagenumber1 = 1;
			}
			
			if( temppagenumber2 >= noofrows  )
			{
				temppagenumber1 -=  temppagenumber2 - noofrows - 1;
				temppagenumber2 = noofrows;
			}
		}
		else
		{
			temppagenumber2 = noofrows;
			temppagenumber1 = 1;
		}
			
		for( int i = temppagenumber1; i <= temppagenumber2; i++)
		{
			if( pagenumber == i) // jus means selcted page
			{
				retval += "<b>&nbsp;"+i+"&nbsp;</b>";
			}
			else
			{
				retval += "&nbsp;<a href='javascript:MakeSqlReportPageLinkSubmit("+i+")'>"+i+"</a>&nbsp;";
			}
			
			if(( i % 20) == 0)
			retval += "<BR>";
		}
		
		retval += "%%NEXTPAGE%%";
		
		String rightnavlink = "<img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'>";
		
		String leftnavlink = "<img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'>";
		
		
		if(pagenumber > 1)
		{
			leftnavlink = "<A href='javascript:MakeSqlReportPageLinkSubmit("+String.valueOf(pagenumber-1)+")'><img src='./dyimg/leftarrow.gif' border=0 align= 'absbottom'></A>";
		}
		
		// The next arrow gets a link only before the last page and when more than two records
		// exist; otherwise the plain image is shown.
		if( ( pagenumber < noofrows ) &&  (noofrecords>2) )
		{
			rightnavlink = "<A href='javascript:MakeSqlReportPageLinkSubmit("+String.valueOf(pagenumber+1)+")'><img src='./dyimg/rightarrow.gif' border=0 align= 'absbottom'></A>";
		}
		
		retval = retval.replaceAll("%%NEXTPAGE%%", rightnavlink);
		retval = retval.replaceAll("%%PREVIOUSPAGE%%", leftnavlink);
		
		}
		catch(Exception ex)
		{
			Logger.log(ex.toString(), true);
			retval = ex.toString();
		}
		
		
		return retval;
	}
	
	/**
	 * Turns a query result into HTML using the tag row's settings. TAGTEMPLATE may hold a header,
	 * row template and footer separated by [<$>]HF, ADDTABLE 1 wraps the output in a default
	 * table, NOOFROWS sets rows per page and NOOFCOLS lays records out across a row. Header, body
	 * and footer each pass through processSubTagsInTag, with includeheader 1 and includefooter
	 * deciding whether header and footer appear. Errors are logged and returned as the result
	 * text.
	 */
	public final String SqlFormat( Cursor myrs1, Cursor rs, Hashtable<String ,String> tmpparam, int includeheader, boolean includefooter  )
	{
		String retval = "";
		String dyquery ="";
		try
		{
			dyquery = PubFun.isNULLAndEmpty(rs,"TAGTEMPLATE","");
			String addtable = "N";
			if(PubFun.isNULLAndEmpty(rs,"ADDTABLE","0").trim().equals("1") )
			addtable = "Y";
			
			int mynoofrecords;
			
			// With no cursor, a null NOTFOUNDMESSAGE yields nothing and a non-empty one is
			// rendered as the output. Otherwise only a default table shows No Records Found.
			if(myrs1 == null)
			{
				if(PubFun.isNULLChk(rs,"NOTFOUNDMESSAGE"))
				{
					return "";
				}
				else
				{
					if( PubFun.isNULLAndEmpty(rs,"NOTFOUNDMESSAGE","").length() > 0 )
					return processSubTagsInTag( PubFun.isNULLAndEmpty(rs,"NOTFOUNDMESSAGE","").replaceAll(HeaderFooterDeli,"") , tmpparam);
					else if(addtable.equals("Y"))
					return "No Records Found.";
					else
					return "";
				}
			}
			else
			{
				mynoofrecords = myrs1.getCount();
			}
			
			
			
			int noofrows = PubFun.isNULLAndEmpty(rs,"NOOFROWS","0").trim().equals("0") ? 0 :  Integer.parseInt( PubFun.isNULLAndEmpty(rs,"NOOFROWS","0").trim() );
			
			// The request value DY_My_noofrows overrides the row's page size; a non-numeric value
			// throws, and the error text is returned.
			if(! getRequest("DY_My_noofrows").equals(""))
				noofrows = Integer.parseInt( getRequest("DY_My_noofrows") );
			
			
			
			int noofcols = PubFun.isNULLAndEmpty(rs,"NOOFCOLS","0").trim().equals("0") ? 0 :  Integer.parseInt( PubFun.isNULLAndEmpty(rs,"NOOFCOLS","0").trim() );
			
			
			String headertemplate = "", footertemplate = "";
			
			// For H[<$>]HFROW[<$>]HFF the header is H, the row template ROW and the footer F. With
			// a single marker there is only a header, and the rest is the row template.
			if(dyquery.indexOf(HeaderFooterDeli)+1 > 0)
			{
				headertemplate = dyquery.substring(0,dyquery.indexOf(HeaderFooterDeli));
				dyquery = (dyquery.substring(dyquery.indexOf(HeaderFooterDeli)+1+HeaderFooterDeliLen-1));
			}
			
			if(dyquery.indexOf(HeaderFooterDeli)+1 > 0)
			{
				footertemplate = (dyquery.substring(dyquery.indexOf(HeaderFooterDeli)+1+HeaderFooterDeliLen-1));
				dyquery = (dyquery.substring(0, dyquery.indexOf(HeaderFooterDeli)));
			}
			
			
			String bgcolor1 = PubFun.isNULLAndEmpty(rs,"TDCOLOR1","").trim().equals("") ? "" : "bgcolor='"+PubFun.isNULLAndEmpty(rs,"TDCOLOR1","").trim()+"'";
			String bgcolor2 = PubFun.isNULLAndEmpty(rs,"TDCOLOR2","").trim().equals("") ? "" : "bgcolor='"+PubFun.isNULLAndEmpty(rs,"TDCOLOR2","").trim()+"'";
			
			String direction = "DOWN";
			
			if(noofcols != 0)
			direction = "RIGHT";
			
			String mainheader = "";
			
			int pagenumber = getRequest("sqlreportpagenumber").equals("") ? 1 : Integer.parseInt( getRequest("sqlreportpagenumber")) ;
			
			int fromrecordno = 0;
			
			if(noofrows > 0)
			{
				// Pages start at 1. At 10 rows per page, page 3 starts at record 20 when more than
				// 20 records exist; otherwise output starts wherever the cursor already is.
				if( (  mynoofrecords > ((pagenumber-1)*noofrows)  )  && pagenumber > 1 )
				{
					fromrecordno = ( (pagenumber-1) * (noofrows) );
					
					myrs1.moveToPosition(  fromrecordno );
				}
				
				// the first argument is the number of pages
				mainheader = makeSqlReportPageLinks( (mynoofrecords + noofrows - 1) / noofrows, pagenumber,mynoofrecords,"");
			}
			
			String pagelinks = "";
			
			if(noofrows > 0 && headertemplate.length() > 0)
			{
				if(direction.equals("DOWN"))
				{
					myrs1.getColumnCount();
				}
				
				if(mynoofrecords >= noofrows)
				{
					myrs1.getColumnCount();
				}
				
				if(mynoofrecords < noofrows)
				{
					myrs1.getColumnCount();
				}
				
				
				pagelinks = "<p align=center width='100%'> %%PAGELINKS%% </p>" ;
			}
			
			String footer;
			
			// The default table header lists the column names, each cell's id being NAME_0, and is
			// built only when neither a header nor a footer template is given.
			if(addtable.equals("Y") && (headertemplate.trim().length() < 1 && footertemplate.trim().length() < 1)	)
			{
				headertemplate = "<table border=1 cellspacing = 0 cellpadding = 0 bordercolor='FFAE17' style=\"border-collapse:collapse\"; > "+pagelinks;
				
				if(direction.equals("DOWN"))
				{
					headertemplate += "<TR height=25  bgcolor='FFF2C1'>";
					
					for(int i = 0 ; i < (myrs1.getColumnCount()); i++)
					{
						headertemplate += "<Td id='%%COLNAME%%_%%IDROWNO%%'>&nbsp;<b>" + myrs1.getColumnName(i)+ "&nbsp;</b></td>";
						
						headertemplate = headertemplate.replaceAll("%%COLNAME%%",myrs1.getColumnName(i));
						headertemplate = headertemplate.replaceAll("%%IDROWNO%%","0");
					}
					
					headertemplate += "</TR>";
					
				}
			}
			
			if(addtable.equals("Y") && footertemplate.trim().length() < 1 )
			footer = "</table>";
			else 
			footer = footertemplate;
			
			headertemplate = headertemplate.replaceAll("%%PAGELINKS%%",mainheader);
			
			footer = footer.replaceAll("%%PAGELINKS%%",mainheader);
			
			// %%COLUMN%% in the header, matched case-sensitively, becomes that column's name.
			for(int i = 0 ; i < (myrs1.getColumnCount()); i++)
			{
			
				headertemplate = headertemplate.replaceAll("%%"+myrs1.getColumnName(i)+"%%",myrs1.getColumnName(i));
			}
			
			if( includeheader == 1 )
			retval += processSubTagsInTag(  headertemplate, tmpparam);
			
			retval += processSubTagsInTag(sql_FormatDataSet( myrs1, dyquery, addtable, noofrows, noofcols,  direction, bgcolor1, bgcolor2, fromrecordno ),tmpparam);
			
			if(includefooter)
			retval += processSubTagsInTag(footer, tmpparam);
			
		}
		catch(Exception ee)
		{
			Logger.log("Error in SqlFormat "+ee.toString(), true);
			retval = ee.toString() ;
		}
		
		
		return retval;
	}
	
	
	
	/**
	 * Renders up to noofrows records, or all of them when noofrows is below 1, starting at the
	 * cursor's current row. The current row is read before the cursor advances, so the cursor must
	 * already sit on the first record to show. With a template, %%SRNO%% is fromrecord plus the
	 * row's count within this call, so page 3 at 10 per page numbers its rows from 21, and
	 * %%BGCOLOR%% alternates between the two colours.
	 */
	public final String sql_FormatDataSet ( Cursor myrs1,  String dyquery, String addtable, int noofrows, int noofcols, String direction, String bgcolor1, String bgcolor2, int fromrecord )
	{
		String retval = "";
		String startrow1="",endrow="",startcolumn="",endcolumn="";
		String startrow2="";
		
		if(myrs1.getCount() < 1)
		return retval;
		
		if(dyquery.length() < 1)
		dyquery = "";
		
		{
			// Row tags with alternating colours are produced only for a default table laid out
			// downwards with no row template.
			if(addtable.equals("Y") && direction.equals("DOWN") && dyquery.equals(""))
			startrow1 = "<tr "+bgcolor1+" width = 8 height=20>";
			
			
			if(addtable.equals("Y") && direction.equals("DOWN") && dyquery.equals(""))
			startrow2 = "<tr "+bgcolor2+" width = 8 height=20>";
			
			if(addtable.equals("Y") && direction.equals("DOWN") && dyquery.equals(""))
			endrow = "</tr>";
			
			if(	addtable.equals("Y") && dyquery.equals(""))
			startcolumn = "<td id='%%COLNAME%%_%%IDROWNO%%'>";
			
			if(	addtable.equals("Y") && dyquery.equals(""))
			endcolumn = "</td>";
			
			int localnoofrows = noofrows;
			
			if(noofrows < 1)
			localnoofrows = myrs1.getCount();
			
			int i = 1;
			
			boolean bodd = false;
			
			do
			{
				if(!(bodd  ))
				retval += startrow1;
				else
				retval += startrow2;
				
				if(!(dyquery.equals("")))
				{
					String rowtemplate = dyquery.replaceAll("%%SRNO%%", String.valueOf(fromrecord+i) );
					retval += applyTemplateToThisRecord(myrs1, !(bodd)? rowtemplate.replaceAll("%%BGCOLOR%%", bgcolor1) : rowtemplate.replaceAll("%%BGCOLOR%%", bgcolor2) );
				}
				else
				{
				
					// Each column becomes a cell whose id is COLUMN_n, n counting records from 1;
					// an empty value shows as &nbsp.
					for(int j = 0; j < myrs1.getColumnCount() ; j++ )
					{
						String cell ="";
						
						if(PubFun.isNULL(myrs1,myrs1.getColumnName(j),"").equals(""))
						{
							cell = startcolumn + "&nbsp" + endcolumn;
						}
						else
						{
							cell = startcolumn + PubFun.isNULL(myrs1, myrs1.getColumnName(j),"").trim() + endcolumn;
						}
						
						cell = cell.replaceAll("%%COLNAME%%",myrs1.getColumnName(j));
						cell = cell.replaceAll("%%IDROWNO%%",String.valueOf(i));
						retval += cell;
					}
				}
				
				retval += endrow;
				
				// In RIGHT layout a new table row starts after every noofcols records; with 3
				// columns that is after records 3, 6 and so on.
				if(!direction.equals("DOWN") && noofcols > 0)
				{
					if(((i)%noofcols) == 0)
					retval += "</tr><tr>";
				}
				
				i++;
				
				bodd = !(bodd);
			}
			while(myrs1.moveToNext() && i <= localnoofrows);
			
			if(addtable.equals("Y") && !direction.equals("DOWN") && noofcols > 0 )
			retval += "</tr>";
			
			if(addtable.equals("Y"))
			retval +=  "</TR>";
		}
		
		return retval;
	}
	
	/**
	 * Fills %%COLUMN%% placeholders in the template with the current row's trimmed values, one
	 * column at a time. An empty value removes its placeholder, matched case-sensitively, while a
	 * non-empty value is matched ignoring case and inserted literally. Textarea tags inside values
	 * are rewritten as <$$TA$$> markers, which scanVariables turns back into tags.
	 */
	public final String applyTemplateToThisRecord(Cursor rs, String dyquery)
	{
		String retval;
		retval = dyquery;
		
		String repchar1 = "%%";
		String repchar2 = "%%";
		
		String reptagpattern = "(?i)"+repchar1;
		String repval = "";
		String currtag = "";
		String prevtagname = "";
		for(int k = 0 ; k < (rs.getColumnCount()); k++)
		{
		
			currtag = rs.getColumnName(k);
			
			repval = PubFun.isNULL(rs, currtag,"").trim();
			
			if(repval.equals(""))
			{
						
				retval = retval.replaceAll("%%"+currtag+"%%","");
			}
			else
			{
				// The rewrite runs only when the value contains textarea in lower case, though the
				// replacements themselves ignore case.
				if(repval.indexOf("textarea")+1 > 0)
				{
					repval = repval.replaceAll("(?i)<textarea","<\\$\\$TA\\$\\$>");
					repval = repval.replaceAll("(?i)< textarea","<\\$\\$TA\\$\\$>");
					
					repval = repval.replaceAll("(?i)</textarea","</\\$\\$TA\\$\\$>");
				}
				
				// a repeated column name is addressed with its column index appended
				if( currtag.equals(prevtagname))
				retval = retval.replaceAll(reptagpattern+currtag+(String.valueOf(k).trim())+repchar2, Matcher.quoteReplacement(repval));
				else
				{
					retval = retval.replaceAll(reptagpattern+currtag+repchar2,Matcher.quoteReplacement(repval));
				}
			}

			prevtagname = currtag;
		}
		
		return retval;
	
	}
	
	
	/**
	 * For each record from the cursor's current row, fills the template with the row's values and
	 * %%SRNO%% set to the record count from 1. It then passes the mailfrom and mailto columns to
	 * SendMail, with the text before the first [<$>] as subject and the text after it as body. A
	 * template of one character or less sends nothing, but the records are still stepped through.
	 */
	public final String mergeAndMail(Cursor rs, String dyquery)
	{
		String formatetdrs = "";
		
		if(rs.getCount() < 1)
		return "No Records To Send Email";
		
		int k = 1;
		
		do
		{
			if(dyquery.length() > 1)
			{
				formatetdrs = applyTemplateToThisRecord(  rs,dyquery.replaceAll("(?i)%%SRNO%%",String.valueOf(k).trim()));
				
				String fromaid = PubFun.isNULL(rs,"mailfrom","");
				String toaid = PubFun.isNULL(rs,"mailto","");
				String msgbody = formatetdrs.substring(formatetdrs.indexOf(TagDelimeter)+1+TagDeliLen-1);

				SendMail(fromaid,toaid, formatetdrs.substring(0,formatetdrs.indexOf(TagDelimeter) ), msgbody  );
				
			}
			
			k++;
			
		}while(rs.moveToNext());
		
		return "Records Processed";
	}
	
	/**
	 * Runs the dyquery stored for the tag named by the request value dypage, once scanVariables
	 * has filled it. A query identical to LastQueryExecuted in the session is not run again and
	 * still counts as success, so resubmitting the same values does not repeat the statement.
	 * After a successful run the query is stored there. Any exception leaves false as the result
	 * and puts its text in YkodeDbError.
	 */
	public final boolean genericAddToDB(VMS3DB dbobj)
	{
	
		Boolean retval = false;
		
		try{
		
		String tobeexeseq = getRequest("dypage");
		 
		
		String exequery = dbobj.GetColValue("select dyquery from "+TagNameTableName+" where upper(ltrim(rtrim(tagname))) = upper(ltrim(rtrim('"+tobeexeseq.trim().replace("'","''")+"')))");
		
		exequery = scanVariables(exequery );
		
		
		
		if(exequery.equals(getSession("LastQueryExecuted")))
		{
			retval = true;
		}
		else
		{
		
		
			exequery = exequery.replace("[~^%^~]","%%");
			
			exequery = PubFun.replaceAll("[~^$^~]","[<$>]",exequery, true);
			
			if(dbobj.YkodeExecuteQuery(exequery,YkodeDbError,null))
			{
				retval = true;
				
				setMySession("LastQueryExecuted",exequery);
			}
				
		}
			
		}catch(Exception e){ YkodeDbError = e.toString(); }
		
		return retval;
	}
	
	/**
	 * Fills placeholders in a statement to be executed with session values, then request values,
	 * doubling apostrophes so each value stays inside its SQL literal. A name with no value
	 * becomes null, and a quoted '%%NAME%%' also loses its quotes, so values('%%NAME%%') becomes
	 * values(null). Input with no tags comes back unchanged because the null tag list throws and
	 * the catch returns dyquery.
	 */
	public final String scanVariables(String dyquery)
	{
	String retval = null;
	
	String[] taglist;
	
	try
	{
		taglist = findTagList( dyquery, "%%");
	}
	catch(Exception e){ e.toString(); return null; }
	
	try
	{
	
		
		retval = dyquery;
		
		String reptagpattern = "(?i)%%TAGNAME%%";
			
		String repval = "";
		
		String currtag = "";
		
		int lasttagindex = taglist.length-1;
		
		for(int i = 0; i <= lasttagindex; i++)
		{
			
			currtag = taglist[i].trim();
			
			reptagpattern = "%%"+taglist[i].trim()+"%%";
			
			repval = "null";
			
			// Names of one character are left as they are.
			if(currtag.length() > 1)
			{
			
				// Names are looked up as written, without upper-casing, unlike in
				// processSubTagsInTag.
				if(MySession.containsKey(currtag))
				{
					repval = getSession(currtag);
				}
				else
				if(MyRequestData.containsKey(currtag))
				{
					repval = getRequest(currtag);
				}
				
				// Turns back the textarea markers written by applyTemplateToThisRecord.
				repval = repval.replaceAll("(?i)<\\$\\$TA\\$\\$>","<textarea");
				repval = repval.replaceAll("(?i)</\\$\\$TA\\$\\$>","</TextArea");
				
				repval = (repval.replaceAll("'","''"));
				
				if(repval.equals("null"))
				{
					retval =  retval.replaceAll("'"+reptagpattern+"'",repval);
				}
				
				retval =  retval.replaceAll(reptagpattern,Matcher.quoteReplacement(repval));
				
				
					
			}
		}

	}
	catch(Exception e){ retval = dyquery; e.toString();}
	
	return retval;
	}
	
	
	
	/**
	 * Parses NAME=value pairs joined by &. Names are trimmed and upper-cased, values are kept as
	 * written after the first =, and pieces without = are dropped. A repeated name keeps its last
	 * value, so id=5&Name= x gives ID as 5 and NAME as " x" with its leading space.
	 */
	public final Hashtable<String ,String>  splitParameters( String param )
	{
		Hashtable<String ,String>  retval = new Hashtable<String ,String> ();
		
		String[] params = param.split("&");
		
		for(int i = 0; i <= (params.length-1); i++)
		{
			
			String eachparam = params[i];
			
			if(eachparam.indexOf("=")+1 > 0)
			retval.put(((eachparam.substring(0, eachparam.indexOf("=")).trim().toUpperCase())),(eachparam.substring(eachparam.indexOf("=")+1)));
		}
		
		return retval;
	}
	
	public final void SendMail(String fromaid, String toaid, String subject, String msgbody)
	{
	}
}
