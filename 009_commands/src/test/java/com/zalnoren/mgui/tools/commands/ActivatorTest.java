/*
 * Starts a Felix framework, the Gogo runtime and this package's Activator on the system bundle's
 * context, then types command lines into a Gogo session and compares the printed output. Shutdown
 * runs in reverse order: the Activator, then Gogo, then the framework.
 */
package com.zalnoren.mgui.tools.commands;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;

/**
 * The mgui debug commands typed at the Gogo shell of a Felix framework.
 */
public class ActivatorTest {

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private Felix felix;
    private BundleContext bc;
    private org.apache.felix.gogo.runtime.activator.Activator gogo;
    private Activator activator;

    @Before
    public void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();
        bc = felix.getBundleContext();
        // The Gogo runtime supplies the CommandProcessor service that type looks up.
        gogo = new org.apache.felix.gogo.runtime.activator.Activator();
        gogo.start(bc);
        activator = new Activator();
        activator.start(bc);
    }

    @After
    public void stop() throws Exception {
        activator.stop(bc);
        gogo.stop(bc);
        felix.stop();
        felix.waitForStop(5000);
    }

    /**
     * Gets the CommandProcessor and runs the line in a session with empty input. Output and error
     * both go to one buffer, so error messages are captured too, and the trimmed text is returned.
     */
    private String type(String line) throws Exception {
        CommandProcessor processor = (CommandProcessor) bc.getService(
                bc.getServiceReference(CommandProcessor.class.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps);
        session.execute(line);
        session.close();
        return out.toString().trim();
    }

    @Test
    public void commandsRunWhenTyped() throws Exception {
        // Both the scoped name and the short alias reach the same command. Called without an
        // argument, it prints this usage error, which must match character for character.
        assertEquals("Error occured while executing command 'imgdebug' : reuqired 1 parameter 'clear' or 'dump'",
                type("mgui:imgdebug"));
        assertEquals("Error occured while executing command 'imgd' : reuqired 1 parameter 'clear' or 'dump'",
                type("imgd"));
    }
}
