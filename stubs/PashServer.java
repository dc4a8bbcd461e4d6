package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN for the app's server, which is not here. A small HTTP server on the loopback port that
 * R.string.baseUrl names, doing the work of the three calls the app makes:
 * LoginReceiver issues and remembers a token per mobile number, SaveRegistrationID keeps the IMEI
 * and DeviceID of a number that has logged in, and SwitchedOn records the time for a known Token.
 * Run alone: java stubs/PashServer.java
 */
public class PashServer {

    public static final int PORT = 8089;
    /** The token issued to each mobile number. */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The IMEI and DeviceID registered for each mobile number. */
    public static final Map<String, String[]> devices = new ConcurrentHashMap<>();
    /** The switch-on times recorded for each token. */
    public static final Map<String, List<String>> switchedOn = new ConcurrentHashMap<>();

    private static ServerSocket socket;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Server stand-in on http://127.0.0.1:" + PORT + "/");
    }

    public static synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        socket = server;
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    public static synchronized void stop() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        // The target is all between the method and the version: the app sends its query unencoded,
        // spaces included.
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        int length = 0;
        String token = null;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String name = header.substring(0, header.indexOf(':')).trim();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("Token")) {
                token = value;
            }
        }
        String body = new String(in.readNBytes(length), UTF_8);

        int status = 200;
        String reply;
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        if (path.equals("/LoginReceiver")) {
            String mobile = field(body, "Mobile");
            if (mobile.isEmpty()) {
                reply = "{\"Message\":\"A mobile number is required.\"}";
            } else {
                String issued = tokens.computeIfAbsent(mobile, m -> UUID.randomUUID().toString());
                reply = "{\"Token\":\"" + issued + "\",\"Mobile\":\"" + quote(mobile) + "\"}";
            }
        } else if (path.equals("/SaveRegistrationID")) {
            String mobile = field(body, "Mobile");
            boolean known = tokens.containsKey(mobile);
            if (known) {
                devices.put(mobile, new String[]{field(body, "IMEI"), field(body, "DeviceID")});
            }
            reply = String.valueOf(known);
        } else if (path.equals("/SwitchedOn") && token != null && tokens.containsValue(token)) {
            String time = URLDecoder.decode(target.substring(target.indexOf("Time=") + 5), UTF_8);
            switchedOn.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>()).add(time);
            reply = "true";
        } else if (path.equals("/SwitchedOn")) {
            status = 401;
            reply = "{\"Message\":\"Unknown token.\"}";
        } else {
            status = 404;
            reply = "{\"Message\":\"No such call.\"}";
        }

        byte[] bytes = reply.getBytes(UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json"
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(UTF_8);
    }

    /** A string field of a flat JSON object, or "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
