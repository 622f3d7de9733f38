/*
 * Builds and runs an Apache Thrift server whose settings come from NConfig under keys prefixed by
 * an instance name. setup reads those keys into a Config, then builds either a thread-pool server
 * on a blocking socket or a threaded-selector server on a nonblocking socket. Both use framed
 * transport, the binary protocol and their own ThreadPoolExecutor, and setup also records a
 * summary string in info. start runs serve on a new thread through ServerRunner, which shares an
 * AtomicBoolean with this object to track running state. setup must come before start, which
 * otherwise returns false, and stop acts only while that flag is set.
 */
package com.welbenex.thriftserver;

import com.welbenex.configer.NConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server for Thrift
 *
 */
public class ThriftServers {

    /**
     * Chosen by setup from the serverType key; the key's value is upper-cased before matching, so
     * "thread_pool" also selects THREAD_POOL.
     */
    public static enum ServerType {

        THREAD_POOL, THREADED_SELECTOR
    }

    /**
     * Public mutable settings whose initial values are the defaults setup falls back to when a key
     * is absent.
     */
    public static class Config {

        public ServerType serverType = ServerType.THREADED_SELECTOR;
        public String host = "0.0.0.0";
        /**
         * The default of 0 fails isValid, which requires a port above 100, so a real port is
         * expected from configuration.
         */
        public int port = 0;
        public long timeout = 60000;//60 seconds
        public int ncoreThreads = 16;
        /**
         * Computed once from the initial ncoreThreads (16 * 2 = 32); later changes to ncoreThreads
         * do not update it.
         */
        public int nmaxThreads = ncoreThreads * 2;
        /**
         * Any value of 0 or below builds an unbounded LinkedBlockingQueue.
         */
        public int maxWorkQueueSize = 0;//0=unlimited/max
        /**
         * Cast to int when handed to TFramedTransport.Factory, and used as the selector server's
         * read buffer cap.
         */
        public long maxFrameSize = 104857600;//100MB
        //selector settings
        public TThreadedSelectorServer.Args.AcceptPolicy acceptPolicy = TThreadedSelectorServer.Args.AcceptPolicy.FAST_ACCEPT;
        public int acceptQueueSizePerThread = 64;
        /**
         * Also sets the selector server's worker thread count as nselectorThreads * 2 + 1, so the
         * default 8 gives 17.
         */
        public int nselectorThreads = 8;

        /**
         * Builds a fresh Config and copies all eleven fields one by one; a newly added field must
         * be copied here too, or getConfig will return its default.
         */
        @Override
        public Config clone() {
            Config ret = new Config();
            ret.serverType = this.serverType;
            ret.host = this.host;
            ret.port = this.port;
            ret.timeout = this.timeout;
            ret.ncoreThreads = this.ncoreThreads;
            ret.nmaxThreads = this.nmaxThreads;
            ret.maxWorkQueueSize = this.maxWorkQueueSize;
            ret.maxFrameSize = this.maxFrameSize;
            ret.acceptPolicy = this.acceptPolicy;
            ret.acceptQueueSizePerThread = this.acceptQueueSizePerThread;
            ret.nselectorThreads = this.nselectorThreads;
            return ret;
        }

        /**
         * Rules: a known server type, a non-empty host, port above 100, at least one core thread,
         * a maximum no smaller than the core count and a positive frame size. The accept queue,
         * selector count and accept policy are checked only for THREADED_SELECTOR, so a
         * THREAD_POOL config with nselectorThreads 0 still passes.
         */
        public boolean isValid() {
            boolean valid = this.serverType == ServerType.THREADED_SELECTOR
                    || this.serverType == ServerType.THREAD_POOL;
            valid = valid && !this.host.isEmpty()
                    && this.port > 100
                    && this.ncoreThreads > 0
                    && this.nmaxThreads >= this.ncoreThreads;
            // Both servers frame with maxFrameSize; the selector settings matter only to the
            // selector server.
            valid = valid && this.maxFrameSize > 0;
            if (this.serverType == ServerType.THREADED_SELECTOR) {
                valid = valid && this.acceptQueueSizePerThread > 0
                        && this.nselectorThreads > 0
                        && (this.acceptPolicy == TThreadedSelectorServer.Args.AcceptPolicy.FAIR_ACCEPT
                        || this.acceptPolicy == TThreadedSelectorServer.Args.AcceptPolicy.FAST_ACCEPT);
            }
            return valid;
        }
    }

    /**
     * Runs the blocking serve call on its own thread and clears the shared running flag once serve
     * ends.
     */
    protected class ServerRunner implements Runnable {

        private final TServer tserver;
        private final AtomicBoolean running;

        public ServerRunner(TServer server, AtomicBoolean running) {
            assert (server != null && running != null);
            this.tserver = server;
            this.running = running;
        }

        @Override
        public void run() {
            ThriftServers.logger.info("Thrift server is going to serve");
            try {
                // Blocks until the server is stopped or serve throws.
                this.tserver.serve();
            } catch (Exception ex) {
                ThriftServers.logger.error(null, ex);
            }
            ThriftServers.logger.info("Thrift server stopped");
            // Reached after a normal return and after a caught exception alike, so isRunning turns
            // false and start can launch the server again.
            this.running.set(false);
        }
    }
    /**
     * Stays null until a setup call builds a server.
     */
    protected String info = null;
    protected ThreadPoolExecutor executor = null;
    private static final Logger logger = LoggerFactory.getLogger(ThriftServers.class);
    protected final String name;
    /**
     * Non-null marks setup as done; setup, start and stop all test it.
     */
    protected TServer tserver;
    /**
     * Filled by setup; getConfig hands out copies, so callers cannot change these live values.
     */
    protected final Config config = new Config();
    /**
     * Set by start through compareAndSet and cleared by ServerRunner when serve returns.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public ThriftServers(String name) {
        // Null, empty or blank becomes "main". The name prefixes every config key, for example
        // "main.thriftserver.port".
        if (name == null || name.trim().isEmpty()) {
            this.name = "main";
        } else {
            this.name = name.trim();
        }
    }

    public final String getName() {
        return this.name;
    }

    public final TServer getServer() {
        return this.tserver;
    }

    /**
     * Returns a copy, so edits to the result have no effect on this server.
     */
    public final Config getConfig() {
        return this.config.clone();
    }

    public final boolean isRunning() {
        return this.running.get();
    }

    public final ThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    public final String getInfo() {
        return this.info;
    }
    
    /**
     * Reads the key with the default's name as fallback, upper-cases it and looks it up; an
     * unknown name falls back to the default, so "pool" yields defaultValue.
     */
    private <T extends Enum<T>> T readEnumConfig(Class<T> enumType, String key, T defaultValue) {
        T ret;
        String strVal = NConfig.getConfig().getString(key, defaultValue.name()).toUpperCase();
        try {
            ret = Enum.valueOf(enumType, strVal);
        } catch (Exception e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Once a server exists it returns true at once without rereading configuration. Each key falls
     * back to the value already in config; any exception is logged and yields false.
     */
    public boolean setup(TProcessor processor) {
        if (this.tserver != null) {
            logger.warn("Server was already setup, dont need to setup again");
            return true;
        }
        try {
            assert processor != null;
            //1. server basic configs
            this.config.serverType = readEnumConfig(ServerType.class, name + ".thriftserver.serverType", this.config.serverType);
            this.config.host = NConfig.getConfig().getString(name + ".thriftserver.host", this.config.host);
            this.config.port = NConfig.getConfig().getInt(name + ".thriftserver.port", this.config.port);
            this.config.timeout = NConfig.getConfig().getLong(name + ".thriftserver.timeout", this.config.timeout);
            this.config.ncoreThreads = NConfig.getConfig().getInt(name + ".thriftserver.ncoreThreads", this.config.ncoreThreads);
            // The fallback is twice the ncoreThreads value just read, not the field default:
            // ncoreThreads=10 with no nmaxThreads key gives 20.
            this.config.nmaxThreads = NConfig.getConfig().getInt(name + ".thriftserver.nmaxThreads", this.config.ncoreThreads * 2);
            this.config.maxWorkQueueSize = NConfig.getConfig().getInt(name + ".thriftserver.maxWorkQueueSize", this.config.maxWorkQueueSize);
            this.config.maxFrameSize = NConfig.getConfig().getLong(name + ".thriftserver.maxFrameSize", this.config.maxFrameSize);
            //2. selector config
            this.config.acceptPolicy = readEnumConfig(TThreadedSelectorServer.Args.AcceptPolicy.class, name + ".thriftserver.acceptPolicy", this.config.acceptPolicy);
            this.config.acceptQueueSizePerThread = NConfig.getConfig().getInt(name + ".thriftserver.acceptQueueSizePerThread", this.config.acceptQueueSizePerThread);
            this.config.nselectorThreads = NConfig.getConfig().getInt(name + ".thriftserver.nselectorThreads", this.config.nselectorThreads);

            if (this.config.serverType == ServerType.THREAD_POOL) {
                this.setupThreadPoolServer(processor);
            } else if (this.config.serverType == ServerType.THREADED_SELECTOR) {
                this.setupThreadedSelectorServer(processor);
            } else {
                throw new ExceptionInInitializerError("Unknow server type!");
            }

        } catch (Exception ex) {
            logger.error(null, ex);
            return false;
        }
        return true;
    }

    /**
     * Binds a blocking server socket on host:port. The timeout is used both as keep-alive for pool
     * threads above the core count and as the request timeout.
     */
    private void setupThreadPoolServer(TProcessor processor) throws TTransportException, UnknownHostException {
        assert (this.config.isValid());
        InetAddress inetAddr = InetAddress.getByName(this.config.host);
        TServerSocket socket = new TServerSocket(new InetSocketAddress(inetAddr, this.config.port));
        TThreadPoolServer.Args options = new TThreadPoolServer.Args(socket);
        //need this to take care of pool of threads
        LinkedBlockingQueue<Runnable> workQueue;
        // A positive maxWorkQueueSize bounds the queue; for example 500 holds at most 500 waiting
        // tasks.
        if (this.config.maxWorkQueueSize > 0) {
            workQueue = new LinkedBlockingQueue<>(this.config.maxWorkQueueSize);
        } else {
            workQueue = new LinkedBlockingQueue<>();//Integer.MAX_VALUE is size
        }
        // A ThreadPoolExecutor adds threads beyond ncoreThreads only when its queue refuses a
        // task, so with the unbounded queue the pool stays at ncoreThreads.
        this.executor = new ThreadPoolExecutor(
                this.config.ncoreThreads,
                this.config.nmaxThreads,
                this.config.timeout,
                TimeUnit.MILLISECONDS,
                workQueue,
                new NThreadFactory(this.name));

        // Narrowed to int; the default 60000 ms fits.
        options.requestTimeout = (int) this.config.timeout;
        options.requestTimeoutUnit = TimeUnit.MILLISECONDS;
        options.minWorkerThreads = this.config.ncoreThreads;
        options.executorService(this.executor);
        options.processor(processor);
        // Clients must also use framed transport and the binary protocol to be understood.
        TTransportFactory transportFactory = new TFramedTransport.Factory((int) this.config.maxFrameSize);
        options.transportFactory(transportFactory);
        // strictRead false accepts messages without a version header; strictWrite true writes one.
        options.protocolFactory(new TBinaryProtocol.Factory(false, true));

        //Main server object        
        this.tserver = new TThreadPoolServer(options);

        ThriftServers.logger.info(String.format("Thrift server (TThreadPoolServer) listens on %s:%s",
                inetAddr.getHostAddress(), this.config.port));

        this.info = "host=" + inetAddr.getHostAddress()
                + ", port=" + this.config.port
                + ", " + options.getClass().getSimpleName() + "{"
                + executor.getClass().getSimpleName()
                + "{" + executor.getThreadFactory().getClass().getSimpleName()
                + ", " + executor.getQueue().getClass().getSimpleName() + "{"
                + "capacity=" + (this.config.maxWorkQueueSize > 0 ? formatNum(this.config.maxWorkQueueSize) : "unlimited")
                + ", timeout=" + this.config.timeout + TimeUnit.MILLISECONDS.name() + "}"
                + "}"
                + ", framed=" + (transportFactory instanceof TFramedTransport.Factory)
                + ", protocol=" + "binary"
                + ", ncoreThreads=" + this.config.ncoreThreads
                + ", nmaxThreads=" + formatNum(this.config.nmaxThreads)
                + ", minWorkerThreads=" + formatNum(options.minWorkerThreads)
                + ", maxFrameSize=" + formatNum(this.config.maxFrameSize)
                + "}";
    }

    /**
     * Same pool and queue rules as the thread-pool variant, but on a nonblocking socket with
     * selector threads accepting and reading connections.
     */
    private void setupThreadedSelectorServer(TProcessor processor) throws TTransportException, UnknownHostException {
        assert (this.config.isValid());
        InetAddress inetAddr = InetAddress.getByName(this.config.host);
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress(inetAddr, this.config.port));
        TThreadedSelectorServer.Args options = new TThreadedSelectorServer.Args(socket);

        //need this to take care of pool of threads
        LinkedBlockingQueue<Runnable> workQueue;
        if (this.config.maxWorkQueueSize > 0) {
            workQueue = new LinkedBlockingQueue<>(this.config.maxWorkQueueSize);
        } else {
            workQueue = new LinkedBlockingQueue<>();//Integer.MAX_VALUE is size
        }
        this.executor = new ThreadPoolExecutor(
                this.config.ncoreThreads,
                this.config.nmaxThreads,
                this.config.timeout,
                TimeUnit.MILLISECONDS,
                workQueue,
                new NThreadFactory(this.name));

        options.executorService(this.executor);
        options.processor(processor);
        // Caps the bytes the server buffers for incoming reads at the frame size.
        options.maxReadBufferBytes = this.config.maxFrameSize;
        TTransportFactory transportFactory = new TFramedTransport.Factory((int) this.config.maxFrameSize);
        options.transportFactory(transportFactory);
        options.protocolFactory(new TBinaryProtocol.Factory(false, true));

        options.acceptPolicy(this.config.acceptPolicy);
        options.acceptQueueSizePerThread(this.config.acceptQueueSizePerThread);
        options.selectorThreads = this.config.nselectorThreads;
        // Derived from the selector count, not ncoreThreads: 8 selectors give 17, the same figure
        // echoed in info.
        options.workerThreads(this.config.nselectorThreads * 2 + 1);

        //Main server object        
        this.tserver = new TThreadedSelectorServer(options);

        ThriftServers.logger.info(String.format("Thrift server (TThreadedSelectorServer) listens on %s:%s",
                inetAddr.getHostAddress(), this.config.port));

        // Adds the selector settings to the same summary format used by the thread-pool variant.
        this.info = "host=" + inetAddr.getHostAddress()
                + ", port=" + this.config.port
                + ", " + options.getClass().getSimpleName() + "{"
                + executor.getClass().getSimpleName()
                + "{" + executor.getThreadFactory().getClass().getSimpleName()
                + ", " + executor.getQueue().getClass().getSimpleName() + "{"
                + "capacity=" + (this.config.maxWorkQueueSize > 0 ? formatNum(this.config.maxWorkQueueSize) : "unlimited")
                + ", timeout=" + this.config.timeout + TimeUnit.MILLISECONDS.name() + "}"
                + "}"
                + ", framed=" + (transportFactory instanceof TFramedTransport.Factory)
                + ", protocol=" + "binary"
                + ", serverType=" + this.config.serverType
                + ", ncoreThreads=" + this.config.ncoreThreads
                + ", nmaxThreads=" + formatNum(this.config.nmaxThreads)
                + ", maxWorkQueueSize=" + this.config.maxWorkQueueSize
                + ", maxFrameSize=" + formatNum(this.config.maxFrameSize)
                + ", acceptPolicy=" + this.config.acceptPolicy
                + ", acceptQueueSizePerThread=" + formatNum(this.config.acceptQueueSizePerThread)
                + ", nselectorThreads=" + formatNum(this.config.nselectorThreads)
                + ", workerThreads=" + formatNum(this.config.nselectorThreads * 2 + 1)
                + "}";
    }

    /**
     * Returns false before setup. compareAndSet lets exactly one caller start a serving thread
     * even under concurrent calls; later callers get true and a warning.
     */
    public boolean start() {
        if (this.tserver == null) {
            return false;
        }

        if (!this.running.compareAndSet(false, true)) {
            logger.warn("Server is already running, dont need to start again");
            return true;
        }

        // Thread name joins the runtime class name, the instance name and System.nanoTime, e.g.
        // "ThriftServers-main-123456789".
        Thread thread = new Thread(new ServerRunner(this.tserver, this.running),
                this.getClass().getSimpleName() + "-" + this.name + "-" + System.nanoTime());
        thread.start();
        return true;
    }

    /**
     * Does nothing before setup or when not running. It asks the server to stop without waiting;
     * ServerRunner clears the running flag once serve returns.
     */
    public void stop() {
        if (this.tserver == null) {
            return;
        }
        if (this.running.get()) {
            tserver.stop();
        }
    }

    /**
     * Values between -999 and 999 print plainly; larger magnitudes get grouping separators from
     * the default locale, e.g. 104857600 becomes "104,857,600" in an English locale.
     */
    public String formatNum(long l) {
        if (-1000L < l && l < 1000L) {
            return Long.toString(l);
        } else {
            return String.format("%,d", l);
        }
    }
}
