/*
 * Acts as the OSGi bundle activator and as the media plugin manager: each parser, decoder, device
 * or player is looked up as a MediaPlugin service whose "mmedia.plugin.class",
 * "mmedia.plugin.type" and "mmedia.plugin.protocol" properties match an LDAP filter, and is then
 * created with newInstance. start stores the BundleContext in a static field shared by every
 * instance and then starts a nested MediaActivator; stop clears that field. While the field is
 * null, lookups return null and the listing methods return empty arrays. The static initializer
 * registers this class as the plugin manager in the system properties, with default capability
 * flags, when no manager is configured.
 */
package com.zalnoren.mbs.impl.services.media.osgi;

import com.zalnoren.mbs.impl.services.media.PluginManager;
import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.mbs.services.media.util.activator.MediaActivator;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class PluginManagerImpl extends PluginManager implements BundleActivator {
    /**
     * Shared by all instances; set in start and cleared at the top of stop, so a null value means
     * the bundle is not running.
     */
    private static BundleContext bc;
    private MediaActivator nested;
    /**
     * Created in start; the constructor copies whatever this holds at construction time into the
     * inherited log field.
     */
    private static Log _log;

    static {// Default media properties when no plugin manager class is configured
        Properties sysProps = System.getProperties();
        // Runs only when the property is unset, so a manager class configured elsewhere keeps its
        // value and none of these defaults are written.
        if (null == sysProps.get("mmedia.plugin.class"))
        {
            sysProps.put("supports.mixing", "false");
            sysProps.put("supports.audio.capture", "false");
            sysProps.put("supports.video.capture", "false");
            sysProps.put("supports.recording", "false");
            sysProps.put("video.snapshot.encodings", "encoding=png");
            sysProps.put("mmedia.plugin.class", PluginManagerImpl.class.getName());
            System.setProperties(sysProps);
        }
    }

    public PluginManagerImpl() {
        // The instance logs through the bundle-wide Log set up by start.
        this.log = PluginManagerImpl._log;
    }

    public StreamParser openStreamParser(SourceStream stream) throws MediaException {

        // Picks a parser by the stream's content type, and opens it on the stream before returning
        // it, so callers get a parser that has already read the header.
        ContentDescriptor descr = stream.getContentDescriptor();

        if (descr != null) {

            String content = descr.getContentType();

            if (content != null) {

                // The type is lowercased before it goes into the filter, so the lookup uses the
                // lowercase form whatever case the descriptor reports.
                content = content.toLowerCase();

                StreamParser result = (StreamParser) getPluginInstance(StreamParser.class, "parser",
                        content);

                if (result != null) {

                    try {

                        result.open(stream);

                        return result;

                    } catch (IOException ioe) {

                        // An IOException from reading the header is turned into a MediaException
                        // with the same message.
                        throw new MediaException("IO error parsing stream header: " + ioe.getMessage());

                    }

                } else {
                    throw new MediaException("Cannot parse source stream: " + content);
                }
            }
        }

        // Reached when the descriptor or its content type is null; the message then shows the
        // descriptor as it prints, possibly "null".
        throw new MediaException("Cannot parse source stream: " + descr);

    }

    public AudioDevice getAudioDevice() {


        return (AudioDevice) getPluginInstance(AudioDevice.class, "adevice", null);
    }

    public AudioDecoder openAudioDecoder(AudioInfo ai) {

        // Only the upper 16 bits of the format select the codec, e.g. format 0x00550001 masks to
        // 0x00550000 and gives the type "0x550000".
        return (AudioDecoder) getPluginInstance(AudioDecoder.class, "acodec",
                "0x" + Integer.toHexString(ai.format & 0xffff0000));
    }

    public VideoDecoder openVideoDecoder(VideoInfo vi) {
        // The type is the codec value converted by int2fcc; a found decoder is initialised with
        // the VideoInfo before it is returned.
        VideoDecoder result = (VideoDecoder) getPluginInstance(VideoDecoder.class, "vcodec",
                PluginManager.int2fcc(vi.codec));
        if (result != null) {
            result.init(vi);
        }
        return result;
    }

    public VideoDevice openVideoDevice(Object id, VideoInfo vi) {
        // The id's string form is the type; a null id leaves out the type clause, so any video
        // device plugin may be chosen.
        VideoDevice result = (VideoDevice) getPluginInstance(VideoDevice.class, "vdevice",
                id != null ? id.toString() : null);
        if (result != null) {
            result.init(vi);
        }
        return result;
    }

    private Object getPluginInstance(Class aClass, String pluginClass, String contentType) {

        if (bc == null) {
            return null;
        }

        // For class "acodec" and type "0x550000" this builds
        // "(&(mmedia.plugin.class=acodec)(mmedia.plugin.type=0x550000))"; with a null type only
        // the class clause is used.
        String filter = "(" + "mmedia.plugin.class" + "=" + pluginClass + ")";

        if (contentType != null) {
            filter = "(&" + filter + "(" + "mmedia.plugin.type" + "=" + contentType + "))";
        }

        return getPluginInstance(aClass, filter);
    }

    private Object getPluginInstance(Class aClass, String filter) {

        if (bc == null) {
            return null;
        }

        if (log.getDebug()) {
            log.debug("[MMedia] Get Plugin Instance for class = " + aClass + ", filter = " + filter, null);
        }

        Object instance = null;
        try {
            // Matching services are tried in the order returned; the first one whose newInstance
            // yields an object of aClass wins. A failing plugin is logged and the next one tried,
            // while a failing registry lookup is logged and null returned.
            ServiceReference[] refs = bc.getServiceReferences(MediaPlugin.class.getName(), filter);

            if (refs != null && refs.length > 0) {
                for (int i = 0; instance == null && i < refs.length; i++) {
                    MediaPlugin pluginService = (MediaPlugin) bc.getService(refs[i]);

                    if (pluginService != null) {
                        try {
                            instance = pluginService.newInstance();

                            // An instance of the wrong type is dropped, which keeps the loop going
                            // to the next service.
                            if (instance != null && !aClass.isInstance(instance)) {
                                instance = null;
                            }

                        } catch (Throwable ignore) {
                            log.error("[MMedia] Error creating plugin instance", ignore);
                        } finally {
                            // In finally so that every getService is balanced even when
                            // newInstance throws; the created instance is kept after the service
                            // is released.
                            bc.ungetService(refs[i]);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            log.error("[MMedia] Error obtaining plugin instance", ex);
        }
        
        return instance;
    }

    public void start(BundleContext bc)
            throws Exception {
        // The Log is built before anything else so that instances constructed afterwards pick it
        // up.
        _log = new Log(bc);
        _log.setDebug(Boolean.getBoolean("mmedia.core.debug"));
        _log.setPrintOnConsole(Boolean.getBoolean("mmedia.core.console"));

        // Lookups start working from this point, as soon as the context is stored.
        PluginManagerImpl.bc = bc;
        nested = new MediaActivator();
        nested.start(bc);
    }

    public void stop(BundleContext bc) throws Exception {
        // Cleared first, so lookups made while the nested activator shuts down return null or
        // empty results.
        PluginManagerImpl.bc = null;
        if (nested != null) {
            nested.stop(bc);
        }
        _log.close();
    }

    /**
     * returns array of all supported audio / video formats
     *
     * @return an array with all supported audio / video formats
     * e.g. {"audio/x-wav", "audio/mpeg", "audio/amr"}
     * taken from the "mmedia.plugin.type" property of the parsers registered
     * as MediaPlugin services and of the players for the given protocol
     */
    public String[] getSupportedContentTypes(String protocol) {
        if (bc == null) {
            return new String[0];
        }
        Vector ret = new Vector(10);
        // For protocol "http" this is
        // "(|(mmedia.plugin.class=parser)(&(mmedia.plugin.class=player)(mmedia.plugin.protocol=http)))":
        // every parser plus the players for that protocol.
        String filter = "(|(" + "mmedia.plugin.class" + "=" + "parser" + ")(&("
                + "mmedia.plugin.class" + "=" + "player)("
                + "mmedia.plugin.protocol" + "=" + protocol + ")" + "))";


        if (log.getDebug()) {
            log.debug("[MMedia] getSupportedContentTypes with filter " + filter, null);
        }
        try {
            ServiceReference[] r = bc.getServiceReferences(MediaPlugin.class.getName(), filter);
            if (r != null && r.length > 0) {
                for (int i = 0; i < r.length; i++) {
                    // The type property may be a String array, a Vector or a single value; values
                    // already collected are skipped, so the first occurrence fixes the order.
                    Object tmp = r[i].getProperty("mmedia.plugin.type");
                    if (tmp != null) {
                        if (tmp instanceof String[]) {
                            String[] array = (String[]) tmp;
                            for (int j = 0; j < array.length; j++) {
                                if (!ret.contains(array[j])) {
                                    ret.addElement(array[j]);
                                }
                            }
                        } else if (tmp instanceof Vector) {
                            Vector vector = (Vector) tmp;
                            // A Vector is walked from its end, so its new elements are added in
                            // reverse order.
                            for (int j = vector.size() - 1; j >= 0; j--) {
                                if (!ret.contains(vector.elementAt(j))) {
                                    ret.addElement(vector.elementAt(j));
                                }
                            }
                        } else if (!ret.contains(tmp)) {
                            ret.addElement(tmp);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are logged only at debug level, and whatever was collected so far is still
            // returned.
            log.debug("[MMedia] getSupportedContentTypes failed", ex);
        }
        String[] s = new String[ret.size()];
        ret.copyInto(s);
        return s;
    }


    public MonolithicPlayer getMonolithicPlayer(String url) {
        // The type clause is added only when a content type is found in the url; the protocol
        // clause is always present.
        String contentType = Util.getContentType(url);
        String protocol = Util.getProtocolType(url);
        String filter = "(&(" + "mmedia.plugin.class" + "=" + "player)";
        if (contentType != null) {
            filter = filter + "(" + "mmedia.plugin.type" + "=" + contentType + ")";
        }
        filter = filter + "(" + "mmedia.plugin.protocol" + "=" + protocol + "))";
        // The generic lookup checks for a null context, so this returns null while the bundle is
        // stopped.
        return (MonolithicPlayer) getPluginInstance(MonolithicPlayer.class, filter);
    }

    public AbstractPlayer newCompositePlayer(DataSource dataSource) throws MediaException, IOException {
        AbstractPlayer ret = super.newCompositePlayer(dataSource);
        // The composite player gets the current context, which is null when the bundle is stopped.
        ret.bc = bc;
        return ret;
    }

    public String[] getSupportedProtocols(String type) {

        if (bc == null) {
            return new String[0];
        }
        Vector ret = new Vector(10);
        // With a null type every player's protocols are listed; otherwise only players declaring
        // that type are listed.
        String filter = "(" + "mmedia.plugin.class" + "=" + "player" + ")";
        if (type != null) {
            filter = "(&" + filter + "(" + "mmedia.plugin.type" + "=" + type + "))";
        }
        if (log.getDebug()) {
            log.debug("[MMedia] getSupportedProtocols with filter " + filter, null);
        }
        try {
            ServiceReference[] r = bc.getServiceReferences(MediaPlugin.class.getName(), filter);
            if (r != null && r.length > 0) {
                for (int i = 0; i < r.length; i++) {
                    // Same collecting rules as for content types, read from the protocol property,
                    // but any Throwable is caught and logged as an error.
                    Object tmp = r[i].getProperty("mmedia.plugin.protocol");
                    if (tmp != null) {
                        if (tmp instanceof String[]) {
                            String[] array = (String[]) tmp;
                            for (int j = 0; j < array.length; j++) {
                                if (!ret.contains(array[j])) {
                                    ret.addElement(array[j]);
                                }
                            }
                        } else if (tmp instanceof Vector) {
                            Vector vector = (Vector) tmp;
                            for (int j = vector.size() - 1; j >= 0; j--) {
                                if (!ret.contains(vector.elementAt(j))) {
                                    ret.addElement(vector.elementAt(j));
                                }
                            }
                        } else if (!ret.contains(tmp)) {
                            ret.addElement(tmp);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            log.error("[MMedia] getSupportedProtocols failed", ex);
        }
        String[] str = new String[ret.size()];
        ret.copyInto(str);
        return str;
    }
}
