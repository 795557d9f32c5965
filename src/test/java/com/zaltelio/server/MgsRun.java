/*
 * Boots the gateway inside the test JVM. start loads the shipped properties and lets the overrides
 * replace matching keys. It then points user.dir at the new run folder and adds a root log4j
 * appender that copies every rendered message into LOG, all before calling main, so the settings
 * and capture are in place from the first log line. awaitLog then polls LOG for a matching line.
 */
package com.zaltelio.server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Starts MGS through MessageGatewayServer.main with the shipped settings and some overrides,
 * written to ../config/message.properties beside a new launch folder, and keeps its log lines.
 */
public final class MgsRun {

    /**
     * CopyOnWriteArrayList lets awaitLog iterate while logging threads add lines. The list is
     * static and only shrinks when a caller clears it.
     */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    /**
     * The port is released when the socket closes, so something else could take it before the
     * caller binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void start(Map<String, String> overrides) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/config/message.properties")) {
            settings.load(in);
        }
        settings.putAll(overrides);
        Path top = Files.createTempDirectory("mgs");
        Files.createDirectories(top.resolve("config"));
        Files.createDirectories(top.resolve("run"));
        try (OutputStream out = new FileOutputStream(top.resolve("config/message.properties").toFile())) {
            settings.store(out, null);
        }
        // The run folder sits beside config, which matches the ../config path the settings are
        // read from.
        System.setProperty("user.dir", top.resolve("run").toString());
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // Only the rendered message is kept, with no level, logger or throwable, so tests
                // match on message text alone.
                LOG.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        MessageGatewayServer.main(new String[0]);
    }

    /** Waits up to ms for a log line holding text, and returns it (null if none came). */
    public static String awaitLog(String text, long ms) throws InterruptedException {
        // With ms 0 the do-while still scans LOG once and sleeps 100 ms before returning null.
        long end = System.currentTimeMillis() + ms;
        do {
            for (String line : LOG) {
                if (line != null && line.contains(text)) {
                    return line;
                }
            }
            // Polling every 100 ms means a match may be seen up to that long after it is logged.
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
