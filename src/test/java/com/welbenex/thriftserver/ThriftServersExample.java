/*
 * Runs a loopback demo: it sets up a server named example with a processor that upper-cases a
 * string, sends each program argument over a framed binary connection and prints each reply and
 * the server's info. The processor and call must agree on the message layout, which is one string
 * between message begin and message end. setup must succeed before start, and stop runs however
 * the calls end.
 */
package com.welbenex.thriftserver;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * The caller's part: serves a processor that upper-cases one string, sends each argument to it
 * and prints the replies. Its port is the setting example.thriftserver.port.
 */
public class ThriftServersExample {

    /**
     * Reads a call that carries one string and answers it upper-cased.
     */
    public static final TProcessor UPPER_CASE = (TProtocol in, TProtocol out) -> {
        // Reads in the order call writes (message header, one string, message end), or the stream
        // falls out of step.
        TMessage call = in.readMessageBegin();
        String text = in.readString();
        in.readMessageEnd();
        // The reply copies the call's name and seqid so a client can match it to its call.
        out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        out.writeString(text.toUpperCase());
        out.writeMessageEnd();
        // The reply leaves a buffering transport only on flush.
        out.getTransport().flush();
    };

    /**
     * Sends one string to the server on this machine, framed and in the binary protocol.
     */
    public static String call(int port, String text) throws TException {
        // The client frames each message, so the server must read frames for this call to be
        // understood.
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", port));
        transport.open();
        try {
            TProtocol protocol = new TBinaryProtocol(transport);
            // A fixed seqid of 1 is enough because each connection carries one call.
            protocol.writeMessageBegin(new TMessage("upperCase", TMessageType.CALL, 1));
            protocol.writeString(text);
            protocol.writeMessageEnd();
            transport.flush();
            // The reply header is read only to move past it to the string.
            protocol.readMessageBegin();
            String reply = protocol.readString();
            protocol.readMessageEnd();
            return reply;
        } finally {
            // Closing in finally releases the socket even when a write or read throws.
            transport.close();
        }
    }

    public static void main(String[] args) throws TException {
        ThriftServers server = new ThriftServers("example");
        // A false setup ends the program with status 1 before start is reached.
        if (!server.setup(UPPER_CASE)) {
            System.err.println("setup failed: set example.thriftserver.port to a free port above 100");
            System.exit(1);
        }
        server.start();
        try {
            for (String word : args) {
                // The port comes from the config that setup read.
                System.out.println(word + " -> " + call(server.getConfig().port, word));
            }
            System.out.println(server.getInfo());
        } finally {
            server.stop();
        }
    }
}
