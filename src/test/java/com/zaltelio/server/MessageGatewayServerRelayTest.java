/*
 * Starts one gateway through MgsRun for all tests, with SMTP and SMS relays on free ports, and
 * checks them over real sockets. An SMTP client's first line names host:port of a mail server.
 * After that, lines are expected to pass both ways, with @#{SEQ}: lines held back, until quit ends
 * the session. The SMS port pipes raw bytes to a listening peer. The ports and peer are static and
 * shared, so one test's changes, such as closing the peer, must be undone before it ends.
 */
package com.zaltelio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMTP and SMS relays, the SMTP session count job and the socket state monitor, as main starts them.
 */
public class MessageGatewayServerRelayTest {

    private static int smtpPort;
    private static int smsPort;
    /**
     * The gateway forwards each SMS connection to this listener. One test closes it and then
     * reopens it on the same port.
     */
    private static ServerSocket smsPeer;

    @BeforeClass
    public static void startMgs() throws Exception {
        smtpPort = MgsRun.freePort();
        smsPort = MgsRun.freePort();
        // Port 0 lets the OS pick a free port, which is then handed to the gateway below.
        smsPeer = new ServerSocket(0);
        Map<String, String> settings = new HashMap<>();
        settings.put("smtp.server.port", "" + smtpPort);
        settings.put("sms.server.port", "" + smsPort);
        // a flag with a trailing space still turns its service on
        settings.put("sms.service.use", "Y ");
        settings.put("sms.destination.port", "" + smsPeer.getLocalPort());
        // Push is off, so this run needs no broker or certificates.
        settings.put("push.service.use", "N");
        settings.put("system.time.state.monitor", "Y");
        settings.put("system.time.monitor.cycle", "300");
        // Runs every second, so the session count job can log within the 3000 ms waits below.
        settings.put("cron.cycle", "*/1 * * * * ?");
        MgsRun.start(settings);
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        // The ten-second read timeout keeps a test from hanging if the gateway never answers.
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static void send(Socket socket, String lines) throws Exception {
        // The writer is left open because closing it would close the socket. flush is what sends
        // the bytes.
        Writer out = new OutputStreamWriter(socket.getOutputStream());
        out.write(lines);
        out.flush();
    }

    @Test
    public void smtpLinesAreRelayedBothWaysWithoutSeqLinesUntilQuit() throws Exception {
        // The ephemeral ServerSocket plays the mail server whose address the client names first.
        try (ServerSocket mail = new ServerSocket(0); Socket client = new Socket("localhost", smtpPort)) {
            BufferedReader fromMgs = reader(client);
            send(client, "localhost:" + mail.getLocalPort() + "\r\n");
            try (Socket peer = mail.accept()) {
                BufferedReader fromClient = reader(peer);
                send(peer, "220 mail ready\r\n");
                assertEquals("220 mail ready", fromMgs.readLine());
                // The sequence line and HELO go in one write, and only HELO is expected at the
                // mail server.
                send(client, "@#{SEQ}:42\r\nHELO mgs\r\n");
                assertEquals("HELO mgs", fromClient.readLine());
                send(peer, "250 hello\r\n");
                assertEquals("250 hello", fromMgs.readLine());
                send(client, "quit\r\n");
                assertEquals("quit", fromClient.readLine());
                send(peer, "221 bye\r\n");
                assertEquals("221 bye", fromMgs.readLine());
            }
            // null means the gateway ended the client connection after the quit exchange and the
            // peer's close.
            assertNull(fromMgs.readLine());
        }
    }

    @Test
    public void sessionCountJobCountsARelayedSession() throws Exception {
        try (ServerSocket mail = new ServerSocket(0); Socket client = new Socket("localhost", smtpPort)) {
            BufferedReader fromMgs = reader(client);
            send(client, "localhost:" + mail.getLocalPort() + "\r\n");
            try (Socket peer = mail.accept()) {
                send(peer, "220 mail ready\r\n");
                assertEquals("220 mail ready", fromMgs.readLine());
                // Clearing first means the matched lines come from a count taken while this one
                // session is open, when each side expects exactly one.
                MgsRun.LOG.clear();
                assertEquals("EMS/TMS connected session count [<<1>>]", MgsRun.awaitLog("EMS/TMS connected", 3000));
                assertEquals("MailServer connected session count [<<1>>]", MgsRun.awaitLog("MailServer connected", 3000));
            }
        }
    }

    @Test
    public void healthCheckLineClosesTheClient() throws Exception {
        // Neither a literal "null" nor "ab:1" is expected to get a reply line. The connection is
        // expected to simply close.
        for (String first : new String[] { "null", "ab:1" }) {
            try (Socket client = new Socket("localhost", smtpPort)) {
                BufferedReader fromMgs = reader(client);
                send(client, first + "\r\n");
                assertNull(fromMgs.readLine());
            }
        }
    }

    @Test
    public void unreachableMailServerAnswersTheConnectErrorAndClosesTheClient() throws Exception {
        // freePort has already released this port, so the relay's connect to it is expected to
        // fail.
        int closed = MgsRun.freePort();
        try (Socket client = new Socket("localhost", smtpPort)) {
            BufferedReader fromMgs = reader(client);
            send(client, "localhost:" + closed + "\r\n");
            String reply = fromMgs.readLine();
            // The reply is the exception's text, so only its class-name prefix is checked. The
            // reply is also the failure message.
            assertTrue(reply, reply.startsWith("java.net.ConnectException"));
            assertNull(fromMgs.readLine());
        }
    }

    @Test
    public void mailServerClosingFirstClosesTheClient() throws Exception {
        try (ServerSocket mail = new ServerSocket(0); Socket client = new Socket("localhost", smtpPort)) {
            BufferedReader fromMgs = reader(client);
            send(client, "localhost:" + mail.getLocalPort() + "\r\n");
            try (Socket peer = mail.accept()) {
                // The peer writes one line and closes at once, yet the client should still receive
                // that line before end of stream.
                send(peer, "421 closing\r\n");
            }
            assertEquals("421 closing", fromMgs.readLine());
            assertNull(fromMgs.readLine());
        }
    }

    @Test
    public void smsBytesArePipedBothWays() throws Exception {
        // accept takes the outbound connection the gateway opens for this client.
        try (Socket client = new Socket("localhost", smsPort); Socket peer = smsPeer.accept()) {
            peer.setSoTimeout(10000);
            client.setSoTimeout(10000);
            client.getOutputStream().write("SMS 01012345678".getBytes());
            // 15 is the byte length of the sent text. readNBytes waits for all 15 bytes because
            // TCP may split them.
            byte[] got = new byte[15];
            assertEquals(15, peer.getInputStream().readNBytes(got, 0, 15));
            assertEquals("SMS 01012345678", new String(got));
            peer.getOutputStream().write("OK".getBytes());
            assertEquals("OK", new String(client.getInputStream().readNBytes(2)));
        }
    }

    @Test
    public void unreachableSmsPeerClosesTheClient() throws Exception {
        // Closing the peer makes the gateway's outbound connect fail. The finally block rebinds
        // the same port because the gateway keeps using it for later tests.
        int port = smsPeer.getLocalPort();
        smsPeer.close();
        try (Socket client = new Socket("localhost", smsPort)) {
            client.setSoTimeout(10000);
            assertEquals(-1, client.getInputStream().read());
        } finally {
            smsPeer = new ServerSocket(port);
        }
    }

    @Test
    public void socketStateMonitorLogsTheCounts() throws Exception {
        // Depends on system.time.state.monitor being Y in startMgs. LOG is not cleared, so a line
        // logged earlier also counts.
        String line = MgsRun.awaitLog("ESTABLISHED :", 3000);
        assertNotNull(line);
        assertTrue(line.contains("/CLOSE_WAIT :") && line.contains("/TIME_WAIT :"));
    }
}
