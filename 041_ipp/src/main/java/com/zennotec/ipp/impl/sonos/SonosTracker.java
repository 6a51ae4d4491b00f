package com.zennotec.ipp.impl.sonos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class is used to track the Sonos System.
 * <p>It tracks every top level UPnP Service Reference whose UPnP manufacturer property contains {@code Sonos}.
 * The tracker is triggered to search the system for coordinators.
 * The found coordinators are displayed in the {@link SonosDialog}.
 * <p>The coordinators are read from the {@code /status/topology} URL of a tracked device.
 */
public class SonosTracker implements ServiceTrackerCustomizer {

   /**
    * The filter used to track in UPnP Service Registry for Sonos devices.
    */
   private static final String FILTER = "(&(objectClass=" + //$NON-NLS-1$
         UPnPDevice.class.getName() + ")(" + UPnPDevice.MANUFACTURER + "=*Sonos*)" + //$NON-NLS-1$ //$NON-NLS-2$
         "(!(" + UPnPDevice.PARENT_UDN + "=*)))"; //$NON-NLS-1$ //$NON-NLS-2$

   private static final String URL_SUFFIX = "/status/topology";

   /**
    * List of all found UPnP's.
    */
   private List<ServiceReference> upnps = new LinkedList<ServiceReference>();

   /**
    * The {@link BundleContext}
    */
   private BundleContext bc;

   /**
    * The {@link ServiceTracker} which tracks the UPnP Services.
    */
   private ServiceTracker roomTracker;

   /**
    * Constructs the SonosTracker by a given {@link BundleContext}.
    * <p>The Bundle context is ussed to create a new UPnP Service {@link ServiceTracker} which
    * will track Interests on Sonos ZonePlayers.
    * @param bc the {@code BundleContext}
    * @throws InvalidSyntaxException if the filter is malformed.
    */
   public SonosTracker(BundleContext bc) throws InvalidSyntaxException {
      this.bc = bc;
      // The filter limits tracking to UPnPDevice services whose manufacturer contains Sonos and
      // that have no parent UDN, so embedded devices are left out.
      this.roomTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
   }

   /* (non-Javadoc)
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
    */
   @Override
   public Object addingService(ServiceReference sr) {
      // References are kept in arrival order, and getCoordinators asks only the first one.
      // Returning the service object makes the tracker track it.
      synchronized (this.upnps) {
         this.upnps.add(sr);
      }
      return bc.getService(sr);
   }

   /* (non-Javadoc)
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
    */
   @Override
   public void modifiedService(ServiceReference sr, Object service) {
      // nothing to do
   }

   /* (non-Javadoc)
    * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
    */
   @Override
   public void removedService(ServiceReference sr, Object service) {
      synchronized (this.upnps) {
         this.upnps.remove(sr);
      }
      // This balances the getService call in addingService.
      bc.ungetService(sr);
   }

   public void open() {
      // true tracks all matching services, not only those whose classes match this bundle's.
      this.roomTracker.open(true);
   }

   public void close() {
      this.roomTracker.close();
   }

   /**
    * Triggers the tracker to search for coordinators in the Sonos System.
    * <p>The first tracked UPnP Service is asked for its address data ({@code ip:port}).
    * Using HTTP a GET request will be sent and the result is then parsed into a List of Strings.
    * <p>Only the first service is queried, as all top level services report the same members and coordinators.
    * @return all coordinators found, an empty list if no service is tracked.
    */
   public List<String> getCoordinators() {
      // Each call makes a blocking HTTP request. It returns an empty list when no device is
      // tracked.
      List<String> coordinators = new LinkedList<String>();
      ServiceReference sRef = null;
      synchronized (this.upnps) {
         if (this.upnps.size() > 0) {
            sRef = upnps.get(0);
         }
      }
      if (sRef != null) {
         coordinators = getCoordinators(sRef);
      }
      return coordinators;
   }

   private List<String> getCoordinators(ServiceReference sRef) {
      String ip = (String) sRef.getProperty("UPnP.device.IP"); //$NON-NLS-1$
      Integer port = (Integer) sRef.getProperty("UPnP.device.PORT"); //$NON-NLS-1$
      String xmlContent = requestHTTP("http://" + ip + ":" + port + URL_SUFFIX);
      return parse(xmlContent);
   }

   /**
    * Sends a GET through a HTTP connection to a given URL.
    * This function is only used to send a GET to the invoked {@code urlString} and then
    * returning the resulting output as a {@code String}.
    * <p>Closes the connection afterwards.
    * @param urlString the url to send the GET Request to.
    * @return response of the GET Request, possibly {@code null}
    */
   private String requestHTTP(String urlString) {
      URL url = null;
      try {
         url = new URL(urlString);
      } catch (MalformedURLException e) {
         Activator.log(IStatus.ERROR, e.getMessage(), e);
         return null;
      }
      HttpURLConnection httpUrlConn = null;
      try {
         httpUrlConn = (HttpURLConnection) url.openConnection();
      } catch (IOException e) {
         Activator.log(IStatus.ERROR, e.getMessage(), e);
         return null;
      }

      try {
         httpUrlConn.setRequestMethod("GET"); //$NON-NLS-1$
      } catch (IOException e) {
         Activator.log(IStatus.ERROR, e.getMessage(), e);
      }

      try {
         int responseCode = httpUrlConn.getResponseCode();
         // A non-200 code is only logged, and the body is still read.
         if (responseCode != HttpURLConnection.HTTP_OK) {
            Activator
                  .log(IStatus.ERROR, "Execution of GET method failed! Response code: " + //$NON-NLS-1$
                        responseCode, null);
         }
      } catch (IOException e) {
         Activator.log(IStatus.ERROR, e.getMessage(), e);
      }

      InputStream in = null;
      try {
         try {
            in = httpUrlConn.getInputStream();
         } catch (IOException e) {
            Activator.log(IStatus.ERROR, e.getMessage(), e);
            return null;
         }
         try {
            ByteArrayOutputStream os = read(in);
            // The body is decoded as UTF-8, whatever the response headers say.
            return os.toString("UTF-8"); //$NON-NLS-1$
         } catch (IOException e) {
            Activator.log(IStatus.ERROR, e.getMessage(), e);
         }
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               Activator.log(IStatus.ERROR, "InputStream from HttpURLConnection to " //$NON-NLS-1$
                     + url + " could not be closed!", null); //$NON-NLS-1$
               e.printStackTrace();
            }
         }
         if (httpUrlConn != null) {
            httpUrlConn.disconnect();
         }
      }
      // Reached when the request or reading the body failed, so callers can get null.
      return null;
   }

   /**
    * Reads data from a {@link InputStream} in a loop.
    * <p>After the data was read, the input stream is closed.
    * @param in the {@code InputStream} to read data data from
    * @return the {@code Stream} contains the read data as the result from the GET request
    * @throws IOException if any error occurs at reading or writing.
    */
   private ByteArrayOutputStream read(InputStream in) throws IOException {
      byte[] buf = new byte[1024];
      int rb = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         // read returns -1 at end of stream, which ends the loop. The stream is closed here and
         // again in requestHTTP's finally block.
         while ((rb = in.read(buf)) > 0) {
            baos.write(buf, 0, rb);
         }
      } finally {
         try {
            in.close();
         } catch (IOException e) {
            Activator.log(IStatus.ERROR,
                  "InputStream could not be closed! Reason: " + e.getMessage(), e); //$NON-NLS-1$
            e.printStackTrace();
         }
      }
      return baos;
   }

   /**
    * Parses a {@code String} and scans for all available Sonos Coordinators.
    * <p>The {@code String} expected contains a XML (Sonos reports its topology regarding
    * rooms in {@code xml} format over UPnP).<br>
    * In any data found, a coordinator is detected by a specific Pattern.
    * All coordinators are added to a list of Strings and returned.
    * @param xml the XML, possibly containing various Sonos Coordinators
    * @return list of Sonos coordinators, never {@code null}, but may be an empty list.
    */
   private List<String> parse(String xml) {
      List<String> coords = new LinkedList<String>();
      if (xml == null) {
         return coords;
      }
      Pattern coordPattern = Pattern.compile("coordinator='(true|false)'"); //$NON-NLS-1$
      Pattern ipPattern = Pattern.compile("location='http://(.*):1400/xml/device_description.xml'"); //$NON-NLS-1$
      // Without DOTALL, "." does not match line breaks, so the ZonePlayers block must sit on one
      // line or the result is empty. The match is greedy, from the first opening tag to the last
      // closing tag.
      Matcher zoneMatcher = Pattern.compile("<ZonePlayers>(.*)</ZonePlayers>").matcher(xml); //$NON-NLS-1$
      if (zoneMatcher.find()) {
         String zonesString = zoneMatcher.group(1);
         // This gives one chunk per player. A trailing chunk has no coordinator attribute and is
         // skipped.
         String[] zones = zonesString.split("</ZonePlayer>"); //$NON-NLS-1$
         for (String zone : zones) {
            Matcher coordMatcher = coordPattern.matcher(zone);
            if (coordMatcher.find()) {
               String coordinator = coordMatcher.group(1);
               // Only players marked coordinator='true' are returned. Players without the
               // attribute are ignored.
               if (Boolean.TRUE.equals(Boolean.valueOf(coordinator))) {
                  Matcher ipMatcher = ipPattern.matcher(zone);
                  if (ipMatcher.find()) {
                     String ip = ipMatcher.group(1);
                     coords.add(ip);
                  }
               }
            }
         }
      }
      return coords;
   }
}
