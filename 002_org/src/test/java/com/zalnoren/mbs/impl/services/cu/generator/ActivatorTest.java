/*
 * Runs an embedded Felix framework with temporary storage, starts the Activator with its bundle
 * context and registers a TimerImpl as the Timer service. configure() passes a token expiration to
 * the bundle's ManagedService as configuration admin would. The test locks a TokenControlUnit, is
 * refused at a lower priority, unlocks it, then locks it under a short expiration and polls until
 * the timer frees it.
 */
package com.zalnoren.mbs.impl.services.cu.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerImpl;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.welnetra.services.cu.generator.DefaultControlUnitModel;
import org.welnetra.services.cu.generator.TokenControlUnit;

/**
 * The control unit bundle in a Felix framework: it hands the Timer service to the token units
 * and takes the token expiration from its configuration; a token is locked, refused to a lower
 * priority, unlocked, and released by the timer when it expires.
 */
public class ActivatorTest {

    /**
     * Bounds the polling loop, which otherwise waits forever if the token never expires.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private Felix felix;
    private BundleContext bc;
    private Activator activator;
    private TimerImpl timer;

    @Before
    public void start() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();
        bc = felix.getBundleContext();
        activator = new Activator();
        // The activator starts before the Timer is registered, so it must take up that service
        // when it appears.
        activator.start(bc);
        timer = new TimerImpl();
        bc.registerService(Timer.class.getName(), timer, null);
    }

    @After
    public void stop() throws Exception {
        // The activator stops first, while the timer and the framework still exist, and the wait
        // is limited to 5000 ms.
        activator.stop(bc);
        timer.close();
        felix.stop();
        felix.waitForStop(5000);
    }

    /**
     * Looks up the ManagedService registered under the bundle's PID and calls updated directly;
     * refs[0] expects the activator to have registered it.
     */
    private void configure(long expiration) throws Exception {
        // what the configuration admin does with the bundle's PID
        ServiceReference[] refs = bc.getServiceReferences(ManagedService.class.getName(),
                "(service.pid=mbs.generator.token.pid)");
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("tokenExpirationTime", Long.valueOf(expiration));
        ((ManagedService) bc.getService(refs[0])).updated(props);
    }

    @Test
    public void tokenLockUnlockAndExpiry() throws Exception {
        configure(60000);
        // The unit is built directly on a default model of type token with id t1.
        TokenControlUnit cu = new TokenControlUnit(new DefaultControlUnitModel("token", "t1"), null);
        Integer low = Integer.valueOf(1);
        Integer high = Integer.valueOf(5);

        // Arguments are the holder id and its priority; panel takes the free token at priority 5.
        cu.invokeAction("lock", new Object[] {"panel", high});
        assertEquals("panel", cu.queryStateVariable("tokenId"));
        // check reports FALSE when a lower priority asks about a token held by another id.
        assertEquals(Boolean.FALSE, cu.invokeAction("check", new Object[] {"other", low}));
        try {
            // A lock attempt at a lower priority must throw IllegalArgumentException and leave the
            // token with panel.
            cu.invokeAction("lock", new Object[] {"other", low});
            fail("a lower priority must not take the token");
        } catch (IllegalArgumentException expected) {
        }
        cu.invokeAction("unlock", new Object[] {"panel", high});
        assertEquals("", cu.queryStateVariable("tokenId"));
        // assertSame shows that unlocking puts back the MIN_PRIORITY instance itself, and the
        // holder becomes an empty string.
        assertSame(TokenControlUnit.MIN_PRIORITY, cu.queryStateVariable("tokenPriority"));

        // A short expiration makes the timer free the next lock while the test polls.
        configure(200);
        cu.invokeAction("lock", new Object[] {"other", low});
        assertEquals("other", cu.queryStateVariable("tokenId"));
        // Polls every 20 ms until the timer clears the holder; only the rule's timeout ends a
        // token that never expires.
        while (!"".equals(cu.queryStateVariable("tokenId"))) {
            Thread.sleep(20);
        }
    }
}
