// Working replacement for the logging framework's syslog forwarder, which is not available here.
package com.manageengine.ads.fw.onpremise.logging.logforwarder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyslogForwardFileConfigHandler {

    private static final SyslogForwardFileConfigHandler INSTANCE = new SyslogForwardFileConfigHandler();

    public static SyslogForwardFileConfigHandler getInstance() {
        return INSTANCE;
    }

    public ArrayList<HashMap<String, String>> getForwarderMap() {
        File file = new File(System.getProperty("catalina.base"), "conf/syslog-forwarders.csv");
        if (!file.exists()) {
            return null;
        }
        ArrayList<HashMap<String, String>> forwarders = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            String[] keys = lines.get(0).split(",");
            for (String line : lines.subList(1, lines.size())) {
                String[] values = line.split(",");
                HashMap<String, String> forwarder = new HashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    forwarder.put(keys[i], values[i]);
                }
                forwarders.add(forwarder);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return forwarders;
    }

    public void initiateForwarding(String forwarderName, HashMap<String, String> msgMap, HashMap<String, String> forwarder) {
        // <14>: user-level facility, informational severity.
        byte[] data = ("<14>" + msgMap.get("MESSAGE")).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length,
                    new InetSocketAddress(forwarder.get("HOST"), Integer.parseInt(forwarder.get("PORT")))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
