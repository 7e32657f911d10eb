/*
 * Wraps an Android XML resource parser opened from ObjectManager's resources and hands callers one
 * start tag at a time through nextElement, which Map and the sprite and stage readers share. The
 * public paused flag makes the next nextElement call look at the current event instead of
 * advancing, which lets a reader give back a tag it did not consume. processDocument is a separate
 * walk that only logs every event.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyParser {
	XmlResourceParser xpp;
	int res_id;
	public boolean paused;
	
	public MyParser(int res_id) {
	    Resources mRes = ObjectManager.singleton.mRes;
	    xpp = mRes.getXml(res_id);
		this.res_id = res_id;
	    if(xpp==null) {
	    	Log.d("debug", "MyParser Error: "+res_id);
	    	return;
	    } else {
	    	
	    	Log.d("debug", "MyParser Success: "+res_id);
	    }
	    // Starting paused makes the first nextElement call inspect the initial event rather than
	    // skip it.
	    paused = true;
	}
	
	
    public XmlResourceParser nextElement() {
    	try {
	    	while(true) {
	    		int eventType;
	    		if(!paused)
	    		eventType = xpp.next();
	    		else {
	    			eventType = xpp.getEventType();
	    			paused = false;
	    		}
	    		// Start-document, end-tag and text events are skipped, so the loop only returns on
	    		// a start tag or the end of the document.
	    		if(eventType == XmlPullParser.START_DOCUMENT) {
	    			Log.d("debug", "Start document");
	    		} else if(eventType == XmlPullParser.END_DOCUMENT) {
	    			Log.d("debug", "End document");
	    			// The parser is closed at the end of the document and null is returned, the
	    			// same value a parse error produces below.
	    			xpp.close();
	    			return null;
	    		} else if(eventType == XmlPullParser.START_TAG) {
	    			return xpp;
	    		}
	        }
    	} catch (XmlPullParserException e) {
    	        e.printStackTrace();
    	} catch (IOException e) {
    	        e.printStackTrace();
    	}
    	return null;
    } 
    
    public void processDocument(XmlResourceParser xpp) throws XmlPullParserException,IOException {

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

        	// It advances the given parser, not the field, and stops before handling the
        	// end-document event itself.
        	eventType = xpp.next();

        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    

    public void processText(XmlResourceParser xpp) throws XmlPullParserException {
        Log.d("debug", xpp.getText());
    }

    

    public void processStartElement(XmlResourceParser xpp) {
    	String name = xpp.getName();
        String uri = xpp.getNamespace();
        if ("".equals (uri)) 
                Log.d("debug", "Start element: " + name);
        else 
                Log.d("debug", "Start element: {" + uri + "}" + name);
        
        int attributes = xpp.getAttributeCount();
        for(int i=0; i<attributes; i++) {
        	String attrName = xpp.getAttributeName(i);
        	String attrValue = xpp.getAttributeValue(i);
        	Log.d("debug", attrName+" : "+attrValue);
        }
	}
    

    public void processEndElement(XmlPullParser xpp) {
	    String name = xpp.getName();
	    String uri = xpp.getNamespace();
	    if ("".equals (uri))
	            System.out.println("End element: " + name);
	    else
	            System.out.println("End element:   {" + uri + "}" + name);
	}
}
