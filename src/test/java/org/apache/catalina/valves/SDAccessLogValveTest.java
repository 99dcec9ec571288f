/*
 * Starts one embedded Tomcat whose host logs every request through SDAccessLogValve, with valves
 * under /app that sign a user in or add a principal or a SecurityLogRequestWrapper attribute on
 * request. Each test sends real HTTP requests through the request helper and checks the finished
 * log entry: header quoting and masking, the wrapper's and principal's effects, the user ID, and
 * UDP forwarding set by a CSV file.
 */
package org.apache.catalina.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.iam.security.SecurityLogRequestWrapper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDAccessLogValveTest {

    @ClassRule
    public static final TemporaryFolder base = new TemporaryFolder();

    private static final Tomcat tomcat = new Tomcat();

    @BeforeClass
    public static void start() throws Exception {
        tomcat.setBaseDir(base.getRoot().getPath());
        // Port 0 lets the system pick a free port; request reads the real one back from the
        // connector.
        tomcat.setPort(0);
        tomcat.getConnector();
        SDAccessLogValve valve = new SDAccessLogValve();
        // Unbuffered, so entries reach the file without waiting for a flush.
        valve.setBuffered(false);
        // Four fields in this order: URI, the X-Trace header, all headers, and the user ID; the
        // tests match on that layout.
        valve.setPattern("cs-uri cs(X-Trace) cs(all) x-H(remoteUser)");
        tomcat.getHost().getPipeline().addValve(valve);
        Context app = tomcat.addContext("/app", base.getRoot().getPath());
        // Runs first, so a userID parameter is already on the session when the log entry is
        // written.
        app.getPipeline().addValve(new SignInValve());
        // As the application's security layer: a user principal, or the wrapper as an attribute.
        app.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                if (request.getParameter("principal") != null) {
                    request.setUserPrincipal(() -> "user");
                }
                if (request.getParameter("wrapper") != null) {
                    // The key is the wrapper's class name, and its getHeader answers "wrapped" for
                    // every header name.
                    request.setAttribute(SecurityLogRequestWrapper.class.getName(), new SecurityLogRequestWrapper(request) {
                        @Override
                        public String getHeader(String name) {
                            return "wrapped";
                        }
                    });
                }
                getNext().invoke(request, response);
            }
        });
        tomcat.start();
    }

    /** GETs path with the given header names and values; returns its line in the log file. */
    private static String request(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Blocks until the response arrives, but the entry may be written later, hence the polling
        // below.
        connection.getResponseCode();
        // Takes the first file in the logs folder as the access log.
        File log = new File(base.getRoot(), "logs").listFiles()[0];
        // Up to 50 reads 100 ms apart, about five seconds, before giving up.
        for (int tries = 0; tries < 50; tries++) {
            for (String line : Files.readAllLines(log.toPath())) {
                // The URI is the first field, and each test uses its own path, so this picks out
                // exactly its entry.
                if (line.startsWith(path + " ")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(path + " is not logged");
    }

    @Test
    public void logsNamedAndAllHeadersWithSecretsMasked() throws Exception {
        String line = request("/app/headers", "X-Trace", "a\"b", "Cookie", "s=1", "AUTH_TICKET", "t", "Integration_Key", "k", "Authorization", "Bearer x");
        // The embedded quote in a"b is doubled inside the quoted field, giving "a""b".
        assertTrue(line, line.startsWith("/app/headers \"a\"\"b\" {"));
        // Header names come out lower-cased as "name : value"; Cookie, AUTH_TICKET,
        // Integration_Key and Authorization values are replaced by *****.
        for (String field : new String[] {"x-trace : \"a\"\"b\"", "cookie : *****", "auth_ticket : *****", "integration_key : *****", "authorization : *****"}) {
            assertTrue(line, line.contains(field));
        }

        line = request("/app/wrapper?wrapper", "X-Trace", "raw");
        // Headers are read through the wrapper, so the raw value never shows.
        assertTrue(line, line.startsWith("/app/wrapper?wrapper \"wrapped\" {") && !line.contains("raw"));

        // With a principal set, both header fields are logged as "-".
        assertTrue(request("/app/principal?principal", "X-Trace", "raw").startsWith("/app/principal?principal - - "));
    }

    @Test
    public void logsSignedInUserIdAndLeavesItEmptyWithoutOne() throws Exception {
        assertTrue(request("/app/in?userID=42").endsWith("} \"42\""));

        String line = request("/app/out", "X-Trace", "t");
        // Without a signed-in user the last field is empty, leaving the line ending in "} ".
        assertTrue(line, line.startsWith("/app/out \"t\" {") && line.endsWith("} "));
    }

    @Test
    public void forwardsEntriesOnlyToForwardersEnabledForAccessLogs() throws Exception {
        DatagramSocket on = new DatagramSocket(), off = new DatagramSocket();
        // Only a is both enabled and on for access logs; b (disabled) and c (access logs off)
        // point at the off socket.
        String csv = "FORWARDER_NAME,IS_ENABLED,ACCESS_LOGS,HOST,PORT\na,true,true,localhost," + on.getLocalPort()
                + "\nb,false,true,localhost," + off.getLocalPort() + "\nc,true,false,localhost," + off.getLocalPort() + "\n";
        // Written under the Tomcat base folder, where the forwarder handler looks for
        // conf/syslog-forwarders.csv.
        Files.write(new File(base.newFolder("conf"), "syslog-forwarders.csv").toPath(), csv.getBytes());

        String line = request("/app/forwarded");
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        on.setSoTimeout(1000);
        on.receive(packet);
        // The datagram is "<14>" plus the log line plus the platform line separator.
        assertEquals("<14>" + line + System.lineSeparator(), new String(packet.getData(), 0, packet.getLength()));
        off.setSoTimeout(500);
        try {
            // A timeout here is the passing case.
            off.receive(packet);
            fail("a forwarder that is off received an entry");
        } catch (SocketTimeoutException expected) {
        }
    }
}
