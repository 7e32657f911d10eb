/*
 * Reads a bundled XML resource that names a base download location and a list of file names, and
 * records which of those files are not yet in an app-specific folder on external storage. The
 * constructor does the parsing and the existence check, so IsDownloadNeeded and downloadAll are
 * meaningful as soon as the object exists. downloadAll fetches each missing file from the base
 * location plus its name and reports integer progress to Observable observers. downloadAllThreaded
 * runs that work on a new thread, so observers are called off the caller's thread. The process*
 * methods only walk a parser and log what it sees.
 */
package com.pelvobex;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileManager extends Observable
{
	
	Context ctx; 
	/**
	 * Starts true so that the first nextElement call reads the parser's current event instead of
	 * advancing past it; nextElement sets it false after that first read.
	 */
	public boolean paused=true;
	XmlResourceParser xpp;
	int res_id = R.xml.files;
	/**
	 * Download folder, ending in a slash so that names can be appended; set once in the
	 * constructor.
	 */
	String PATH ;
	/**
	 * Every file name listed in the resource, in document order.
	 */
	ArrayList <String> entries;
	/**
	 * The subset of entries whose file does not yet exist under PATH; this is the only list
	 * downloadAll uses.
	 */
	ArrayList <String> newEntries;
	/**
	 * Base location read from the depth-1 element; each download URL is this string with a file
	 * name appended directly, so it needs its own trailing separator.
	 */
	String URL;
	public FileManager(Context ctx)
	{
		this.ctx = ctx;
		// Uses the external storage root plus the package name, so the path exists only when
		// storage is mounted, which Intro checks before building this object.
		PATH = Environment.getExternalStorageDirectory() + "/" + ctx.getPackageName()+"/";
		
		// Parsing must come before any download call, since it fills URL, entries and newEntries.
		preLoadXml();
	}
	

	/**
	 * Steps through start tags with nextElement until it returns null, then builds newEntries from
	 * what is already on disk. The lists are recreated on each call, so a repeat call rebuilds
	 * them instead of adding to the old ones.
	 */
	public void preLoadXml()
	{
		Log.d("FILEMANAGER", "DOWNLOADALL START");
		// parser for the bundled file list
		xpp = ctx.getResources().getXml(res_id);
		newEntries = new ArrayList <String>();
		entries = new ArrayList <String>();
		 
		 Log.d("FILEMANAGER", "XML PARSE START");
		 while(true)
		 {
			 xpp=nextElement();
			 Log.d("FILEMANAGER", "XML CHECK=="+(xpp==null));
			 if(xpp==null) break;
			 int count = xpp.getAttributeCount();
			 // Depth 2 means a direct child of the root element. Each "name" attribute on such an
			 // element adds one entry, matched without regard to case.
			 if(xpp.getDepth() == 2)
			 {
				 for(int i = 0;i < count; i++)
				 {
					 if(xpp.getAttributeName(i).equalsIgnoreCase("name")) {
						 Log.d("FILEMANAGER", "ENTRY: " + xpp.getAttributeValue(i));
						 entries.add(xpp.getAttributeValue(i));
					 }
				 }
			 }
			 else if(xpp.getDepth() == 1)
			 {
				 Log.d("FILEMANAGER", "XML PARSEER LOCATION");
				 for(int i = 0;i < count; i++)
				 {
					 // At depth 1 (the root) only the first "location" attribute is used, because
					 // of the break.
					 if(xpp.getAttributeName(i).equalsIgnoreCase("location"))
					 {

						 URL=xpp.getAttributeValue(i);
						 Log.d("FILEMANAGER", "LOCATION: " + xpp.getAttributeValue(i));
						 break;
					 }
				 }
				 
			 }
			
		 };
		 Log.d("FILEMANAGER", "XML PARSE END");
		
		 // now check if we already have the downloaded files
		 cleanAlreadyDownloadedEntries();
	}
	
	
	
	/**
	 * For each listed name, checks for a file of that name under PATH and queues only the missing
	 * ones. Any existing file counts, whatever its size.
	 */
	private void cleanAlreadyDownloadedEntries() {
		
		File dir_path = new File(PATH);
		// Creates the folder first so that the existence checks and later writes share one
		// existing directory.
		dir_path.mkdirs();
		for(int i=0;i<entries.size();i++)
		{
			File outputFile = new File(dir_path, entries.get(i));
			if(!outputFile.exists())
			{
				newEntries.add(entries.get(i)); // FILE is not there, so add it
			}
		}
		
	}


	/**
	 * Splits 0–100 evenly over the queued files. For example, with 4 files each gets a share of 25
	 * and file i starts at i*25, so the third file (i=2) covers 50 to 75.
	 */
	public void downloadAll()
	{
		
		for(int i=0;i<newEntries.size();i++)
		{
			float percentagemult = 100f/(newEntries.size());
			float percentageadd = i*percentagemult;
			download(newEntries.get(i),percentageadd,percentagemult);
			// Reports the end of this file's share (75 for i=2 of 4, and 100 after the last of 4).
			// It only reaches observers because download calls setChanged at its end.
			notifyObservers((int)(percentageadd+percentagemult));			
			
			
			
		}
		
		
	}
	
	/**
	 * True while at least one listed file was missing when the constructor ran; it does not change
	 * as downloads finish.
	 */
	public boolean  IsDownloadNeeded()
	{
		if(newEntries.size()>0){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Streams URL+filename into PATH/filename in 1 KB reads. After each read it maps bytes read to
	 * the file's slice of the overall percentage and notifies only when the whole-number value
	 * rises. On an IOException it deletes the partial file.
	 */
	public void download(String filename, float percentageadd, float percentagemult)
	{
		
		try {
			    Log.d("FILEMANAGER", "Download: "+URL + filename);
			        URL url = new URL(URL + filename);
			        
			        HttpURLConnection c = (HttpURLConnection) url.openConnection();
			        c.setRequestMethod("GET");
			        c.setDoInput(true);
			        c.connect();
			        InputStream in = c.getInputStream();
					File dir_path = new File(PATH);
					dir_path.mkdirs();
					File outputFile = new File(dir_path, filename);
			        FileOutputStream f = new FileOutputStream(outputFile);
			        
			        int readcounter=0;
			        // Progress = bytes read / content length * share + start. For example, with a
			        // 2048-byte file, share 25 and start 50, the value after the first 1024 bytes
			        // is 0.5*25+50 = 62.
			        int percent = (int)(readcounter/(float)c.getContentLength()*percentagemult+percentageadd);
			        int oldpercent = 0;
			        byte[] buffer = new byte[1024];
			        int len1 = 0;
			        while ((len1 = in.read(buffer)) != -1) {
			        	readcounter+=len1;
			            f.write(buffer, 0, len1);
			            percent = (int)(readcounter/(float)c.getContentLength()*percentagemult+percentageadd);
			            // oldpercent starts at 0 for every file, and a notification goes out only
			            // on an increase. When the server gives no length, getContentLength
			            // returns -1, the computed value falls below zero, and no progress is sent
			            // for that file.
			            if(percent>oldpercent)
			            {
			            	oldpercent=percent;
			            	setChanged();
			            	notifyObservers(percent);
			            }
			            
			        }
			        
			        f.close();
			        in.close();
			        
			    } catch (IOException e) {
			        Log.d("log_tag", "Error: " + e);
			        // A file cut off midway would count as downloaded on the next start.
			        new File(PATH, filename).delete();
			    }
		Log.d("FILEMANAGER", "FINISHED Download: "+URL + filename);
		
	    // Marks the object as changed so that the notifyObservers call in downloadAll, after this
	    // returns, is delivered.
	    setChanged();
	}
	
	// returns the parser at the next start tag, or null at the end of the document
	public XmlResourceParser nextElement()
	{
		try {
			   int eventType;
			   while(true)
			   {
				   // After the first call this advances with next(); the first call only reads
				   // getEventType so that the opening event is not skipped.
				   if(! paused)
					   eventType = xpp.next();
				   else
				   {
					   eventType = xpp.getEventType();
					   paused = false;
				   }
				   if(eventType == XmlPullParser.START_DOCUMENT) {
					   Log.d("debug", "Start document");
				   } else if(eventType == XmlPullParser.END_DOCUMENT) {
					   Log.d("debug", "End document");
					   break;
				   } else if(eventType == XmlPullParser.START_TAG) {
					  return xpp;
				   }
	
			   }
		   // The parser is closed once END_DOCUMENT is reached; later calls then return null
		   // through the exception path or the same break.
		   xpp.close();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Logs every event from the parser's current position until END_DOCUMENT, passing start tags,
	 * end tags and text to the handlers below. It advances the same parser, so it competes with
	 * nextElement over position.
	 */
	public void processDocument(XmlResourceParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		do {
		 if(eventType == XmlPullParser.START_DOCUMENT) {
			 Log.d("debug", "Start document");
		} else if(eventType == XmlPullParser.END_DOCUMENT) {
			Log.d("debug", "End document");
		} else if(eventType == XmlPullParser.START_TAG) {
		 processStartElement(xpp);
		} else if(eventType == XmlPullParser.END_TAG) {
		 processEndElement(xpp);
		} else if(eventType == XmlPullParser.TEXT) {
		 processText(xpp);
		}
		eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		}
	
	public void processText(XmlResourceParser xpp) throws XmlPullParserException {
		 Log.d("debug", xpp.getText());
		}


	public void processStartElement(XmlResourceParser xpp) {
		 String name = xpp.getName();
		 String uri = xpp.getNamespace();
		 // Elements without a namespace report an empty string, so they are logged by name alone.
		 if ("".equals (uri)){
		 Log.d("debug", "Start element: " + name);
		 } else {
		 Log.d("debug", "Start element: {" + uri + "}" + name);
		 }

		   int attrCt = xpp.getAttributeCount();
		   for (int idx = 0; idx < attrCt; idx++) {
		    Log.d("debug", xpp.getAttributeName(idx) + " : "
		      + xpp.getAttributeValue(idx));
		   }
	}
	
	/**
	 * Writes to standard output rather than the Android log, unlike the other handlers.
	 */
	public void processEndElement(XmlPullParser xpp) {
		 String name = xpp.getName();
		 String uri = xpp.getNamespace();
		 if ("".equals (uri)){
		 System.out.println("End element: " + name);
		 } else {
		 System.out.println("End element:   {" + uri + "}" + name);
		 } 
		}
	
	/**
	 * Creates the inner thread bound to m and starts it. Observer callbacks from downloadAll then
	 * run on that thread, not the caller's.
	 */
	public static void downloadAllThreaded(FileManager m) {
		
		FileManagerThread fthread = m.new FileManagerThread(m);
		fthread.start();
		
	}
	
	/**
	 * Holds its own mgr reference in addition to the enclosing instance; run uses mgr.
	 */
	public class FileManagerThread extends Thread  
	{
		public FileManager mgr=null;
		public FileManagerThread(FileManager mgr) {super(); this.mgr = mgr;}
		public void run() {
		        mgr.downloadAll();        
		};
	}
}
