/*
 * Starts a fresh Felix framework for each test, registers MediaPlugin services whose lambdas build
 * players or parsers, and checks the lookups of PluginManagerImpl against them. Each registration
 * carries the plugin class, the content type and an optional protocol as service properties.
 * Players are expected to be chosen by the protocol and type of a url, and parsers by the content
 * type a stream reports. The @Before method must run before any register call, because register
 * uses the framework's bundle context.
 */
package com.zalnoren.mbs.impl.services.media.osgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The media plugin manager in a Felix framework finds the MediaPlugin services registered for a
 * content type and protocol.
 */
public class PluginManagerImplTest {

    private Felix felix;
    private BundleContext bc;
    private PluginManagerImpl manager;

    /** A player plugin instance. */
    public static class Mp3Player extends AbstractPlayer implements MonolithicPlayer {
        /**
         * Records which registration built this player, so a lookup result can be traced back to
         * its protocol.
         */
        final String protocol;

        Mp3Player(String protocol) {
            this.protocol = protocol;
        }

        /**
         * The lifecycle steps do nothing; only the content type and the protocol matter to the
         * lookups.
         */
        protected void doRealize() {
        }

        protected void doPrefetch() {
        }

        protected void doStart() {
        }

        protected void doStop() {
        }

        protected void doDeallocate() {
        }

        protected void doClose() {
        }

        public String getContentType() {
            return "audio/mpeg";
        }
    }

    /**
     * Registers the plugin under the MediaPlugin interface name with its lookup properties. A null
     * protocol leaves that property out entirely, because a Hashtable rejects null values with a
     * NullPointerException.
     */
    private void register(String pluginClass, String type, String protocol, MediaPlugin plugin) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("mmedia.plugin.class", pluginClass);
        props.put("mmedia.plugin.type", type);
        if (protocol != null) {
            props.put("mmedia.plugin.protocol", protocol);
        }
        bc.registerService(MediaPlugin.class.getName(), plugin, props);
    }

    @Before
    public void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A new temporary storage directory, cleaned on first init, keeps each test's framework
        // from reusing a bundle cache. Turning off Felix URL handlers avoids installing JVM-wide
        // URL handler factories, which can be set only once per JVM and would clash across the
        // tests' repeated frameworks.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();
        bc = felix.getBundleContext();
        new PluginManagerImpl().start(bc);
        manager = new PluginManagerImpl();
    }

    @After
    public void stop() throws Exception {
        manager.stop(bc);
        felix.stop();
        // Waits at most 5000 ms for the framework to shut down, so a stuck stop cannot hang the
        // run.
        felix.waitForStop(5000);
    }

    @Test
    public void pluginsFoundByTypeAndProtocol() throws Exception {
        register("player", "audio/mpeg", "rtsp", () -> new Mp3Player("rtsp"));
        register("player", "audio/mpeg", "http", () -> new Mp3Player("http"));
        final StreamParser wav = stream -> { };
        register("parser", "audio/x-wav", null, () -> wav);

        // Two players share audio/mpeg; the http url must pick the one registered for http, not
        // the rtsp one.
        assertEquals("http", ((Mp3Player) manager.getMonolithicPlayer("http://127.0.0.1/song.mp3")).protocol);
        // No plugin is registered for the type of a .3gp url, so the lookup is expected to return
        // null.
        assertNull(manager.getMonolithicPlayer("http://127.0.0.1/clip.3gp"));

        // The stream reports audio/X-WAV while the parser was registered as audio/x-wav, so the
        // match is expected to ignore case and return that very parser instance.
        SourceStream stream = () -> new ContentDescriptor("audio/X-WAV");
        assertSame(wav, manager.openStreamParser(stream));

        // The wav parser has no protocol property, yet its type is expected among the http types,
        // so a plugin without a protocol counts for any protocol. Sorting keeps the assertion
        // independent of the returned order.
        String[] types = manager.getSupportedContentTypes("http");
        Arrays.sort(types);
        assertArrayEquals(new String[] {"audio/mpeg", "audio/x-wav"}, types);
        // With a null type all protocols are asked for; only the two player protocols are
        // expected, and the parser adds none.
        String[] protocols = manager.getSupportedProtocols(null);
        Arrays.sort(protocols);
        assertArrayEquals(new String[] {"http", "rtsp"}, protocols);
    }

    @Test
    public void protocolsOfATypeComeFromPlayersOnly() throws Exception {
        register("player", "audio/mpeg", "http", () -> new Mp3Player("http"));
        register("parser", "audio/mpeg", "file", () -> (StreamParser) stream -> { });

        // A parser registered with protocol file and the same type adds no protocol; only player
        // registrations supply the protocols of a type.
        assertArrayEquals(new String[] {"http"}, manager.getSupportedProtocols("audio/mpeg"));
    }
}
