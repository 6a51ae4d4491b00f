/*
 * Starts an embedded Felix framework for each test, registers a recording EventAdmin and a
 * CommandProvider for command type "step" that logs its runs in ran, then starts SequenceActivator
 * and takes the SequenceCommandProvider it registers. The tests build sequences through that
 * provider and check three things: the order of step runs, the numbers getState returns (0 not
 * started, 1 running, 2 interrupted, 3 paused), and the "id=state" events collected in states.
 * After runCommand with Boolean.FALSE the tests poll with await, and they sleep past step delays
 * to show that nothing more ran.
 */
package com.zalnoren.mbs.impl.automation.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The automation bundle in a Felix framework: a sequence of two steps runs through the
 * CommandProvider registered for the steps' type; pause, resume and interrupt change its state,
 * and each change is posted as an event.
 */
public class SequenceActivatorTest {

    /**
     * await has no limit of its own; this rule ends a wait whose condition never comes true.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private Felix felix;
    private BundleContext bc;
    private SequenceActivator activator;
    /**
     * Synchronized because the EventAdmin and provider callbacks write the lists while the test
     * thread reads them.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
    private SequenceCommandProvider sequences;

    @Before
    public void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A fresh temporary storage directory, cleaned on first init, keeps each test's bundle
        // state from reaching the next.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Keeps Felix from installing its URL handler factories, which the JVM allows to be set
        // only once.
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();
        bc = felix.getBundleContext();
        // the events of the sequence as "id=state"
        bc.registerService(EventAdmin.class.getName(), new EventAdmin() {
            // Both postEvent and sendEvent record, so the tests do not depend on which one the
            // sequence uses.
            public void postEvent(Event e) {
                states.add(e.getProperty("command_id") + "=" + e.getProperty("state"));
            }

            public void sendEvent(Event e) {
                postEvent(e);
            }
        }, null);
        Hashtable<String, Object> props = new Hashtable<>();
        // Only steps of type "step" reach this provider; type "none" in
        // rejectedAddKeepsContinueOnFailure has no provider.
        props.put("command_type", "step");
        bc.registerService(CommandProvider.class.getName(), new CommandProvider() {
            public String[] listCommandIDs() {
                return new String[] {"a", "b"};
            }

            public void runCommand(String id, Object params) {
                ran.add(id);
            }

            public long getExecutionTime(String id) {
                return 0;
            }

            public void handleEvent(Event event) {
            }
        }, props);
        // Started directly with the framework's own context instead of being installed as a
        // bundle.
        activator = new SequenceActivator();
        activator.start(bc);
        sequences = (SequenceCommandProvider) bc.getService(
                bc.getServiceReference(SequenceCommandProvider.class.getName()));
    }

    @After
    public void stop() throws Exception {
        // Stopped before the framework, while the bundle context is still valid.
        activator.stop(bc);
        felix.stop();
        felix.waitForStop(5000);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void twoStepsPausedAndResumed() throws Exception {
        sequences.addSequence("s", 0);
        sequences.addCommand("s", "step", "a", 0);
        // Step b waits 400 ms after a.
        sequences.addCommand("s", "step", "b", 400);
        sequences.runCommand("s", Boolean.FALSE);
        await(() -> ran.contains("a"));
        // Paused after a ran, while b's 400 ms delay is still running.
        sequences.pause("s");
        assertEquals(3, sequences.getState("s"));
        // 600 ms is longer than b's delay, yet ran still holds only a, so the pause held the
        // sequence.
        Thread.sleep(600);
        assertEquals(Collections.singletonList("a"), ran);
        sequences.resume("s");
        await(() -> sequences.getState("s") == 0);
        assertEquals(List.of("a", "b"), ran);
        // Running, paused, running again after resume, and not started once done.
        assertEquals(List.of("s=1", "s=3", "s=1", "s=0"), states);
    }

    @Test
    public void interruptStopsBeforeNextStep() throws Exception {
        sequences.addSequence("s", 0);
        sequences.addCommand("s", "step", "a", 0);
        sequences.addCommand("s", "step", "b", 5000);
        sequences.runCommand("s", Boolean.FALSE);
        await(() -> ran.contains("a"));
        // Just after a ran, more than 4000 of b's 5000 ms delay should remain.
        assertTrue(sequences.getRemainingTime("s") > 4000);
        sequences.interrupt("s");
        assertEquals(2, sequences.getState("s"));
        Thread.sleep(300);
        assertEquals(Collections.singletonList("a"), ran);
        // Only running and interrupted are posted; b never starts.
        assertEquals(List.of("s=1", "s=2"), states);
        // a quick run of the interrupted sequence starts again from its first step
        sequences.quickRun("s");
        await(() -> sequences.getState("s") == 0);
        // a appears twice, once from the interrupted run and once from the quick run, which starts
        // again at a.
        assertEquals(List.of("a", "a", "b"), ran);
    }

    @Test
    public void rejectedAddKeepsContinueOnFailure() throws Exception {
        sequences.addSequence("s", 1);
        sequences.addCommand("s", "none", "x", 0);
        sequences.addCommand("s", "step", "b", 0);
        try {
            // Whether or not this throws, the sequence created above with params 1 must stay as it
            // was.
            sequences.addSequence("s", 0);
        } catch (IllegalArgumentException e) {
            // the id is taken
        }
        sequences.runCommand("s", Boolean.TRUE);
        // With Boolean.TRUE the run ends before this check; only b ran, so the step without a
        // provider did not stop the sequence.
        assertEquals(Collections.singletonList("b"), ran);
    }

    @Test
    public void removeWithStarRemovesTheIdsOfThePrefixOnly() throws Exception {
        sequences.addSequence("f1", 0);
        sequences.addSequence("f12", 0);
        sequences.addSequence("f2", 0);
        // "f1*" matches f1 and f12, which both start with "f1", and leaves f2.
        sequences.remove("f1*");
        assertEquals(List.of("f2"), List.of(sequences.listCommandIDs()));
    }
}
