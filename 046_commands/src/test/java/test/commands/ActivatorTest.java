/*
 * Starts an embedded Felix framework and runs the "cp:mgui" command of this bundle in a Gogo
 * session, expecting output that begins with "CurrentDesktop:". The Gogo runtime, GogoCommands and
 * this Activator are started directly against the framework's own bundle context rather than
 * installed as bundles. The Gogo runtime must start first, because it registers the
 * CommandProcessor that is looked up afterwards.
 */
package test.commands;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mgui.tools.commands.GogoCommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;

/**
 * The "mgui" command of this bundle typed at the Gogo shell of a Felix framework.
 */
public class ActivatorTest {

    /**
     * Ends the test if the framework or the session hangs.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Test
    public void mguiCommandRunsWhenTyped() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A fresh temporary storage directory, cleaned on first init, so no bundle cache is left
        // over from another run.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Keeps Felix from installing its URL handler factories, which a JVM accepts only once.
        config.put("felix.service.urlhandlers", "false");
        Felix felix = new Felix(config);
        felix.start();
        try {
            BundleContext bc = felix.getBundleContext();
            new org.apache.felix.gogo.runtime.activator.Activator().start(bc);
            new GogoCommands(bc).open();
            new Activator().start(bc);
            CommandProcessor processor = (CommandProcessor) bc.getService(
                    bc.getServiceReference(CommandProcessor.class.getName()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(out, true);
            // Empty input, with output and errors written to one buffer so the assertion message
            // shows everything printed.
            CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps);
            session.execute("cp:mgui");
            session.close();
            assertTrue(out.toString(), out.toString().startsWith("CurrentDesktop:"));
        } finally {
            // Waits up to 5 seconds for the framework to finish stopping.
            felix.stop();
            felix.waitForStop(5000);
        }
    }
}
