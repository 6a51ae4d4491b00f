/*
 * Fetches the gateway's device overview as XML, parses it into appliances and filters them by type
 * or UID. parse appends the language to the URL and opens the stream, through the injected
 * HttpConnection if one is set or a plain HttpURLConnection otherwise. It then feeds the stream to
 * the shared SAX parser under a lock and returns null on any failure. Each scan calls parse with
 * "en", so every scan makes a fresh request. The one-argument scans need updateConfig to have run
 * first, and the byte overloads map an index to a Type_* string.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.HttpConnection;
import com.zennotec.cp.sys.mielegw.BranemexAppliance;
import com.zennotec.cp.sys.mielegw.BranemexManager;
import com.zennotec.cp.sys.mielegw.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

public class BranemexManagerImpl extends BranemexManager {

	/**
	 * Shared by all calls; parse locks on it because one SAXParser instance must not parse two
	 * documents at once. After dispose it is null, and parse then returns null.
	 */
	private SAXParser saxParser;

	/**
	 * Optional transport; while null, parse opens the URL itself.
	 */
	protected HttpConnection http;

	/**
	 * Set only by updateConfig; the one-argument scan overloads throw NullPointerException while
	 * it is null.
	 */
	private ServerInfo serverInfo;

	public BranemexManagerImpl( SAXParser saxParser ) {
		this.saxParser = saxParser;
		http = null;
	}

	public void setHttpConnection( HttpConnection http ) {
		this.http = http;
	}

	protected void dispose() {
		saxParser = null;
	}

	public BranemexAppliance[] parse( String gatewayURL, String language ) {
		InputStream is = null;
		try {
			// The language is appended without encoding, so "en" adds "?language=en" to gatewayURL
			// as given.
			URL url = new URL( gatewayURL + "?language=" + language );
			if( http == null ) {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();
			} else {
				is = http.openInputStream( url );
			}
	
			// Checked after the stream is opened, so the finally block still closes it.
			if( saxParser == null ) {
				if( Logger.isDebugOn() ) Logger.error( "XML SAX Parser not found!!!" );
				return null;
			}
			// The lock covers the whole parse, so concurrent scans run one after another.
			synchronized ( saxParser ) {
				// A new handler for every document, since its collected state is never cleared.
				HomebusOverviewXMLHandler handler = new HomebusOverviewXMLHandler();
				saxParser.parse( is, handler );

				// Valid only if a devices element was seen; a reply without one gives null, not an
				// empty array.
				if( !handler.isValid() ) {
					if( Logger.isDebugOn() ) Logger.error( "NOT VALID XML RETURNED FROM HOMEBUS!" );
					return null;
				}
		
				return handler.getOverviewApps();
			}
		} catch( IOException ioex ) {
			// Every failure path returns null, so callers cannot tell a network error from a bad
			// document.
			if( Logger.isDebugOn() ) Logger.error( "IOException contacting overview for " + gatewayURL + " " + ioex, ioex );
			return null;
		} catch( Exception ex ) {
			if( Logger.isDebugOn() ) Logger.error( "Exception contacting overview for " + gatewayURL + " " + ex, ex );
			return null;
		} finally {
			// Errors on close are ignored so they cannot replace the result or the earlier
			// exception.
			if( is != null ) {
				try { 
					is.close();
				} catch( Exception ex ) {
				}
			}
		}
	}


	@Override
	public String scanApplianceType( String gatewayURL, String applianceUID ) {

		// Always requests English, whatever getLanguage would return.
		BranemexAppliance[] apps = parse( gatewayURL, "en" );

		if( apps != null ){
			for( int i = 0; i < apps.length; i++ ) {
				BranemexAppliance app = apps[ i ];
				// The first appliance with this UID wins; applianceUID must not be null.
				if( applianceUID.equals( app.getUID() ) ) {
					int deviceClass = app.getDeviceClass();
					String appType;
					// The control unit type is checked before the class because ovens and
					// microwaves share class 24070, and steam ovens and combis share 24072. For
					// example, cuType "OV_H5000_BM" with class 24070 gives MW, where classToType
					// alone would give OV.
					if( isMicrowave( app.getCuType() ) ) {
						appType = Type_Oven_Microwave;
					} else if( isSteamOvenCombi( app.getCuType() ) ) {
						appType = Type_Steam_Oven_Combi;
					} else {
						appType = classToType( deviceClass );
					}
					return appType;
				}
			}
		}
		// Null both when the UID is absent and when parse failed.
		return null;
	}

	@Override
    public String[] scanAvailableUIDs( String gatewayURL, String applianceType ) {

		BranemexAppliance[] apps = parse( gatewayURL, "en" );

		if( apps == null ) {
			return null;
		}

		Vector matchedUIDs = new Vector();

		for( int i = 0; i < apps.length; i++ ) {
			BranemexAppliance app = apps[ i ];
			int deviceClass = app.getDeviceClass();
			// An unknown type string maps to class 0, the general device class.
			// additionalTypeCheck then separates types that share a class. For example, type "OV"
			// with cuType "OV_H5000_BM" matches class 24070, but the check rejects it because
			// isMicrowave is true and "OV" is not "MW".
			if( BranemexManager.typeToClass( applianceType ) == deviceClass ) {
				if( BranemexManager.additionalTypeCheck( applianceType, app.getCuType() ) ) {
					matchedUIDs.addElement( app.getUID() );
				}
			}
		}
		// Empty when nothing matches; null only when parse failed.
		String[] idsArray = new String [ matchedUIDs.size() ];
		matchedUIDs.copyInto( idsArray );
		return idsArray;
	}

	@Override
	public BranemexAppliance[] scanAvailableAppliances( String gatewayURL, String applianceType ) {

		BranemexAppliance[] apps = parse( gatewayURL, "en" );

		if( apps == null ) {
			return null;
		}

		Vector matchedAppliances = new Vector();

		for( int i = 0; i < apps.length; i++ ) {
			BranemexAppliance app = apps[ i ];
			int deviceClass = app.getDeviceClass();
			// Same two-stage filter as scanAvailableUIDs, but it keeps the appliance objects.
			if( BranemexManager.typeToClass( applianceType ) == deviceClass ) {
				if( BranemexManager.additionalTypeCheck( applianceType, app.getCuType() ) ) {
					matchedAppliances.addElement( app );
				}
			}
		}
		BranemexAppliance[] idsArray = new BranemexAppliance[ matchedAppliances.size() ];
		matchedAppliances.copyInto( idsArray );
		return idsArray;
	}


	public void updateConfig( String address, int port, String path, int pollingInterval ) {
		// Replaces any earlier configuration.
		serverInfo = new ServerInfo( address, port, path, null, pollingInterval );
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String scanApplianceType( String applianceUID ) {
		if( serverInfo == null ) throw new NullPointerException( "Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method." );

		// The gateway root URL is derived from the stored configuration.
		String gatewayURL = serverInfo.generateRootURL();

		return scanApplianceType( gatewayURL, applianceUID );
	}

	@Override
    public String[] scanAvailableUIDs( String applianceType ) {
		if( serverInfo == null ) throw new NullPointerException( "Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method." );

		String gatewayURL = serverInfo.generateRootURL();

		return scanAvailableUIDs( gatewayURL, applianceType );
    }

	@Override
	public BranemexAppliance[] scanAvailableAppliances( String applianceType ) {
		if( serverInfo == null ) throw new NullPointerException( "Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method." );

		String gatewayURL = serverInfo.generateRootURL();

		return scanAvailableAppliances( gatewayURL, applianceType );
	}

	@Override
    public String[] scanAvailableUIDs( String gatewayURL, byte applianceType ) {
		// The byte is an index into BranemexManager's type table, valid from 0 to 14; for example, 1
		// means "WM".
		return scanAvailableUIDs( gatewayURL, getTypeByTypeIndex( applianceType ) );
    }

	@Override
    public String[] scanAvailableUIDs( byte applianceType ) {
		// The index goes through getTypeByTypeIndex, which throws IllegalArgumentException outside
		// 0 to 14.
		return scanAvailableUIDs( getTypeByTypeIndex( applianceType ) );
    }


	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

}
