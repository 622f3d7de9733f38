/*
 * Tests the server wrapper end to end and its settings: each test picks a server name, sets system
 * properties under that name, runs setup and start, makes a real loopback call and checks that the
 * server stops. Other tests pin down defaults, fallbacks for bad values, failure paths that return
 * false rather than throw, locale-dependent number formatting and the rules of Config.isValid.
 * Settings are global system properties, so each test uses its own name to keep keys apart.
 */
package com.welbenex.thriftserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import org.junit.Test;

public class ThriftServersTest {

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, whose number outlives the closed socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // The port stays taken on 127.0.0.2 during setup, which succeeds only when the server binds
    // 127.0.0.1 alone and not every interface.
    private static ThriftServers setupOnFreePort(String name) throws IOException {
        ThriftServers server = new ThriftServers(name);
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
            System.setProperty(name + ".thriftserver.host", "127.0.0.1");
            System.setProperty(name + ".thriftserver.port", Integer.toString(other.getLocalPort()));
            assertTrue(server.setup(ThriftServersExample.UPPER_CASE));
        }
        return server;
    }

    private static void servesACall(ThriftServers server) throws Exception {
        assertTrue(server.start());
        assertEquals("HELLO", ThriftServersExample.call(server.getConfig().port, "hello"));
        server.stop();
        // Waits up to 100 checks of 100 ms, about 10 seconds, for isRunning to turn false before
        // asserting it.
        for (int i = 0; i < 100 && server.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.isRunning());
    }

    @Test
    public void servesACallOnTheThreadedSelectorServer() throws Exception {
        servesACall(setupOnFreePort("selector"));
    }

    @Test
    public void servesACallOnTheThreadPoolServer() throws Exception {
        // Set before setup so that setup reads it, with the lower-case value expected to map to
        // THREAD_POOL.
        System.setProperty("pool.thriftserver.serverType", "thread_pool");
        ThriftServers server = setupOnFreePort("pool");
        assertEquals(ThriftServers.ServerType.THREAD_POOL, server.getConfig().serverType);
        servesACall(server);
    }

    @Test
    public void readsSettingsUnderTheServerName() throws Exception {
        System.setProperty("settings.thriftserver.ncoreThreads", "10");
        System.setProperty("settings.thriftserver.serverType", "no_such_type");
        System.setProperty("settings.thriftserver.acceptPolicy", "fair_accept");
        ThriftServers server = setupOnFreePort("settings");
        ThriftServers.Config config = server.getConfig();
        // With 10 core threads the expected maximum is 20. An unknown type falls back to
        // THREADED_SELECTOR, and the lower-case policy maps to FAIR_ACCEPT.
        assertEquals(20, config.nmaxThreads);
        assertEquals(ThriftServers.ServerType.THREADED_SELECTOR, config.serverType);
        assertEquals("FAIR_ACCEPT", config.acceptPolicy.name());
        // The trailing comma stops port 80 from matching inside port=8080.
        assertTrue(server.getInfo().contains("port=" + config.port + ","));
        // A blank name is expected to fall back to main.
        assertEquals("main", new ThriftServers("   ").getName());
    }

    @Test
    public void formatNumGroupsByTheDefaultLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // German grouping uses a dot, so 3600 is expected as 3.600, and finally restores the
            // old default for later tests.
            assertEquals("3.600", new ThriftServers("format").formatNum(3600));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void setupAndStartFailWithoutAUsablePortOrNumber() throws Exception {
        ThriftServers server = new ThriftServers("failing");
        // start before any setup returns false.
        assertFalse(server.start());
        try (ServerSocket taken = new ServerSocket(0)) {
            System.setProperty("failing.thriftserver.port", Integer.toString(taken.getLocalPort()));
            // A port already bound on every interface makes setup return false.
            assertFalse(server.setup(ThriftServersExample.UPPER_CASE));
        }
        System.setProperty("failing.thriftserver.port", Integer.toString(freePort()));
        System.setProperty("failing.thriftserver.ncoreThreads", "ten");
        // An unparsable thread count also makes setup return false rather than throw.
        assertFalse(server.setup(ThriftServersExample.UPPER_CASE));
    }

    @Test
    public void configIsValidOnlyWithAPortAboveOneHundredEnoughThreadsAHostAndAFrameSize() {
        ThriftServers.Config valid = new ThriftServers.Config();
        valid.port = 101;
        assertTrue(valid.isValid());
        // Each case starts from a clone of the valid config, so only one field differs.
        ThriftServers.Config config = valid.clone();
        // Port 101 passes and 100 fails, so the port must be above 100.
        config.port = 100;
        assertFalse(config.isValid());
        config = valid.clone();
        // A maximum one below the core count is invalid.
        config.nmaxThreads = config.ncoreThreads - 1;
        assertFalse(config.isValid());
        config = valid.clone();
        config.host = "";
        assertFalse(config.isValid());
        config = valid.clone();
        config.serverType = ThriftServers.ServerType.THREAD_POOL;
        // A zero frame size is rejected, here with the thread pool type.
        config.maxFrameSize = 0;
        assertFalse(config.isValid());
    }
}
