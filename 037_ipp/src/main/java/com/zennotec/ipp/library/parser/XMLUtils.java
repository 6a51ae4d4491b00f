/*
 * Parses group-address XML and panel XML through one lazily created SAXParser shared by both entry
 * points. Each entry point feeds a single static handler instance and returns that handler's
 * result vector. Because the parser and handlers are static, every call reuses them, and a
 * handler's vector is replaced when its next parse starts. Parse errors are logged to the plug-in
 * log and rethrown as IOException carrying the same message.
 */
package com.zennotec.ipp.library.parser;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.PanelElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.SAXException;

public class XMLUtils
{
	public static final String NEW_LINE = "\r\n";
	
	public static final char SINGLE_QUOTE = '\'';
	
	/**
	 * Created on first use by either parse method and kept for all later calls.
	 */
	public static SAXParser parser;
	/**
	 * Shared handler instances. Each one's startDocument resets its state, which makes reuse
	 * across calls possible.
	 */
	public static GroupAddressDefaultHandler gaHandler = new GroupAddressDefaultHandler();
	public static PanelsDefaultHandler panelHandler = new PanelsDefaultHandler();
		
	public static Vector<AddressesElement> parseAddressesFromXML(InputStream io) 
	throws IOException
	{
		if (parser == null)
		{
			try
			{
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// Do not resolve external entities or DTDs.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// This feature is Xerces-specific. A factory that does not recognize it throws
				// SAXNotRecognizedException, a SAXException that is caught and logged below.
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser = parserFactory.newSAXParser();
			}
			catch (ParserConfigurationException e)
			{
				// Configuration errors are only logged, not rethrown.
				Activator.getDefault().getLog().log(new Status(
						IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));			
			}
			catch (SAXException e)
			{
				Activator.getDefault().getLog().log(new Status(
						IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));			
			}
		}
		try
		{
			parser.parse(io, gaHandler);
		}
		catch (SAXException se)
		{
			Activator.getDefault().getLog().log(new Status(
					IStatus.ERROR, "com.zennotec.ipp.library", se.getMessage(), null, se));
			// Only the message travels with the IOException, so callers see the handler's
			// formatted text.
			throw new IOException(se.getMessage());
		}
		// Returns the handler's live vector for this parse.
		return gaHandler.getAddressesElements();
	}
	
	public static Vector<PanelElement> parsePanelsFromXML(InputStream io) throws IOException
	{
		if (parser == null)
		{
			try
			{
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// Do not resolve external entities or DTDs.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser = parserFactory.newSAXParser();
			}
			catch (ParserConfigurationException e)
			{
				Activator.getDefault().getLog().log(new Status(
						IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));			
			}
			catch (SAXException e)
			{
				Activator.getDefault().getLog().log(new Status(
						IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));			
			}
		}
		try
		{
			// The same parser object used for group addresses, now driving the panel handler.
			parser.parse(io, panelHandler);
		}
		catch (SAXException se)
		{
			Activator.getDefault().getLog().log(new Status(
					IStatus.ERROR, "com.zennotec.ipp.library", se.getMessage(), null, se));
			throw new IOException(se.getMessage());
		}
		return panelHandler.getPanels();
	}
	
	public static void writeXML(OutputStream out) throws IOException
	{
	}
}
