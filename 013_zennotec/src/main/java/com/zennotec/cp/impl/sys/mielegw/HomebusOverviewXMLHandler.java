/*
 * Turns the gateway overview XML into BranemexAppliance objects through SAX callbacks.
 * startElement raises a flag for class, UID or name and reads the URL attribute of action.
 * characters then writes text into whichever field is flagged. When a device element ends, one
 * appliance is built from the current values and appended. The caller reads isValid and
 * getOverviewApps after parsing ends.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.BranemexAppliance;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one BranemexAppliance per device element. Its state is never reset, so
 * each document needs a new instance.
 */
public class HomebusOverviewXMLHandler extends DefaultHandler {

	/**
	 * Set by a devices element; it is the only thing isValid reports.
	 */
	private boolean somethingParsed = false;
	private boolean flagClass = false;
	private boolean flagUID = false;
	private boolean flagName = false;

	/**
	 * These values are not cleared in deviceParsed, so each one stays until the next element of
	 * its kind overwrites it.
	 */
	private int parsedClass = -1;
	private String parsedUID = null;
	private String parsedName = null;
	private String parsedURL = null;

	private Vector parsedApps = new Vector(10);

	HomebusOverviewXMLHandler() {
		super();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		try {
			// The names are matched case-insensitively against qName, which includes any namespace
			// prefix.
			if( "devices".equalsIgnoreCase( qName ) ) {
				somethingParsed = true;
			} else if( "class".equalsIgnoreCase( qName ) ) {
				flagClass = true;
			} else if( "name".equalsIgnoreCase( qName ) ) {
				flagName = true;
				// Starting from "" lets text split over several characters calls be joined into
				// one value.
				parsedName = "";
			} else if( "UID".equalsIgnoreCase( qName ) ) {
				flagUID = true;
				parsedUID = "";
			} else if( "action".equalsIgnoreCase( qName ) ) {
				// SAX returns null when the attribute is absent.
				parsedURL = attributes.getValue( "URL" );
			}
		} catch( Exception e ) {
			// The exception is printed and swallowed so parsing goes on with the next element.
			e.printStackTrace();
		}
	}

	private static String parseString( char[] ch, int start, int length ) {
		return new String( ch, start, length );
	}

	private static int parseInt( char[] ch, int start, int length ) {
		String tmp = new String( ch, start, length );
		try {
			return Integer.parseInt( tmp );
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		// Text that is not a number yields Integer.MIN_VALUE. For example, " 24070" with a leading
		// space fails parseInt, and classToType later maps the result to general.
		return Integer.MIN_VALUE;
	}

	@Override
	public void characters( char ch[], int start, int length ) throws SAXException {

		// For class, only the first text chunk after a start tag is kept; the flag is cleared at
		// once. UID and name text chunks are joined until the element ends.
		if( flagClass ) {
			flagClass = false;
			parsedClass = parseInt( ch, start, length );
		} else if( flagUID ) {
			parsedUID = parsedUID + parseString( ch, start, length );
		} else if( flagName ) {
			parsedName = parsedName + parseString( ch, start, length );
		} 
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if( "device".equalsIgnoreCase( qName ) ) {
				deviceParsed();
			} else if( "UID".equalsIgnoreCase( qName ) ) {
				flagUID = false;
			} else if( "name".equalsIgnoreCase( qName ) ) {
				flagName = false;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the flags so stray text after a device is not appended to its fields.
	 */
	private void deviceParsed() {
		flagClass = false;
		flagUID = false;
		flagName = false;
		BranemexAppliance app = new BranemexAppliance( parsedClass, parsedUID, parsedName, parsedURL );
		debug( "parsed device: " + app );
		parsedApps.add( app );
	}

	boolean isValid() {
		return somethingParsed;
	}

	private void debug( String msg ) {
		// Printing happens only when the system property bje.branemex.debug is "true".
		if( Boolean.getBoolean( "bje.branemex.debug" ) ) {
			System.out.println( msg );
		}
	}

	/**
	 * A new array is built on each call from the appliances collected so far.
	 */
	public BranemexAppliance[] getOverviewApps() {
		BranemexAppliance[] apps = new BranemexAppliance[parsedApps.size()];
		parsedApps.copyInto( apps );
		return apps;
	}

}
