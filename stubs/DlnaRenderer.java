/*
 * DlnaRenderer: a stand-in DLNA / UPnP MediaRenderer (a smart TV) for runs of the app's casting.
 * It answers what the app calls and nothing more:
 *
 *   SSDP   M-SEARCH on UDP port 1900 (unicast to this machine, and the 239.255.255.250 group when
 *          the network allows it) -> a reply whose LOCATION is this renderer's description
 *   GET    /description.xml -> the device description: the friendly name given on the command
 *          line, an AVTransport and a RenderingControl service with their control URLs
 *   POST   /control/AVTransport    SOAP: SetAVTransportURI, Play, Pause, Stop, Seek,
 *                                  GetPositionInfo, GetTransportInfo
 *   POST   /control/RenderingControl  SOAP: SetVolume, GetVolume
 *
 * Every answer is computed from what the app sent: the transport state follows the actions, the
 * position is the time played since Play (plus the last Seek), and on Play the renderer fetches
 * the first bytes of the URI it was given (through an HLS playlist to its first segment), printing
 * what it got, as a TV would start reading the stream.
 *
 * Run: java stubs/DlnaRenderer.java [NAME] [HTTP_PORT]   (defaults: "Stub TV", 49152)
 * Then type this machine's address in the cast dialog's "Device IP" field, or let discovery find it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    static String name = "Stub TV";
    static int httpPort = 49152;
    static volatile String uri = "";
    static volatile String state = "NO_MEDIA_PRESENT";
    static volatile long basePositionMs = 0;
    static volatile long playingSince = 0;
    static volatile int volume = 50;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) name = args[0];
        if (args.length > 1) httpPort = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(httpPort), 0);
        server.createContext("/description.xml", DlnaRenderer::description);
        server.createContext("/control/", DlnaRenderer::control);
        server.start();
        System.out.println("DLNA renderer \"" + name + "\" on port " + httpPort + ", SSDP on UDP 1900");
        ssdp();
    }

    static String host(HttpExchange exchange) {
        return exchange.getLocalAddress().getAddress().getHostAddress();
    }

    static void description(HttpExchange exchange) throws java.io.IOException {
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>" + escape(name) + "</friendlyName><modelName>Stub Renderer</modelName>"
            + "<UDN>uuid:stub-renderer-" + httpPort + "</UDN><serviceList>"
            + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
            + "<controlURL>/control/AVTransport</controlURL></service>"
            + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<controlURL>/control/RenderingControl</controlURL></service>"
            + "</serviceList></device></root>";
        reply(exchange, 200, "text/xml", xml);
    }

    static void control(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        String action = soapAction.replaceAll(".*#", "").replace("\"", "");
        String service = exchange.getRequestURI().getPath().endsWith("RenderingControl")
            ? "urn:schemas-upnp-org:service:RenderingControl:1" : "urn:schemas-upnp-org:service:AVTransport:1";
        String out = "";
        switch (action) {
            case "SetAVTransportURI":
                uri = unescape(tag(body, "CurrentURI"));
                state = "STOPPED";
                basePositionMs = 0;
                break;
            case "Play":
                if (uri.isEmpty()) { fault(exchange, 701, "Transition not available"); return; }
                if (!state.equals("PLAYING")) { playingSince = System.currentTimeMillis(); state = "PLAYING"; }
                new Thread(() -> probe(uri)).start();
                break;
            case "Pause":
                basePositionMs = position();
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                basePositionMs = 0;
                state = "STOPPED";
                break;
            case "Seek":
                basePositionMs = parseTime(tag(body, "Target"));
                playingSince = System.currentTimeMillis();
                break;
            case "GetPositionInfo":
                out = "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackURI>" + escape(uri)
                    + "</TrackURI><RelTime>" + formatTime(position()) + "</RelTime>";
                break;
            case "GetTransportInfo":
                out = "<CurrentTransportState>" + state + "</CurrentTransportState>"
                    + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                break;
            case "SetVolume":
                volume = Integer.parseInt(tag(body, "DesiredVolume").trim());
                break;
            case "GetVolume":
                out = "<CurrentVolume>" + volume + "</CurrentVolume>";
                break;
            default:
                fault(exchange, 401, "Invalid Action");
                return;
        }
        System.out.println(action + " -> state " + state + ", position " + formatTime(position()) + ", volume " + volume);
        reply(exchange, 200, "text/xml; charset=\"utf-8\"",
            "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + action + "Response>"
                + "</s:Body></s:Envelope>");
    }

    static long position() {
        return state.equals("PLAYING") ? basePositionMs + System.currentTimeMillis() - playingSince : basePositionMs;
    }

    /** Reads the start of the stream the app gave, following an HLS playlist to its first segment. */
    static void probe(String target) {
        try {
            byte[] head = fetch(target, 65536);
            String text = new String(head, StandardCharsets.UTF_8);
            if (text.startsWith("#EXTM3U")) {
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String segment = URI.create(target).resolve(line).toString();
                        byte[] bytes = fetch(segment, 188 * 1000);
                        System.out.println("playing HLS " + target + ": first segment " + bytes.length + " bytes, sync byte "
                            + (bytes.length > 0 && bytes[0] == 0x47));
                        return;
                    }
                }
                System.out.println("playing HLS " + target + ": no segment listed yet");
            } else {
                System.out.println("playing " + target + ": read " + head.length + " bytes");
            }
        } catch (Exception e) {
            System.out.println("could not read " + target + ": " + e.getMessage());
        }
    }

    static byte[] fetch(String url, int limit) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < limit && (read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Answers M-SEARCH requests for a MediaRenderer or its AVTransport with this renderer's LOCATION. */
    static void ssdp() throws Exception {
        MulticastSocket socket = new MulticastSocket(1900);
        try {
            socket.joinGroup(InetAddress.getByName("239.255.255.250"));
        } catch (Exception e) {
            System.out.println("multicast unavailable (" + e.getMessage() + "); answering unicast M-SEARCH only");
        }
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (!request.startsWith("M-SEARCH")) continue;
            Matcher st = Pattern.compile("(?im)^ST:\\s*(.+?)\\s*$").matcher(request);
            String searchTarget = st.find() ? st.group(1) : "ssdp:all";
            if (!(searchTarget.equals("ssdp:all") || searchTarget.contains("MediaRenderer") || searchTarget.contains("AVTransport"))) continue;
            String localHost = InetAddress.getLocalHost().getHostAddress();
            if (packet.getAddress().isLoopbackAddress()) localHost = "127.0.0.1";
            String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                + "LOCATION: http://" + localHost + ":" + httpPort + "/description.xml\r\n"
                + "SERVER: Stub/1.0 UPnP/1.0 DlnaRenderer/1.0\r\nST: " + searchTarget + "\r\n"
                + "USN: uuid:stub-renderer-" + httpPort + "::" + searchTarget + "\r\n\r\n";
            byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), packet.getPort()));
        }
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static long parseTime(String label) {
        String[] parts = label.trim().split(":");
        if (parts.length != 3) return 0;
        return Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L + (long) (Double.parseDouble(parts[2]) * 1000);
    }

    static String formatTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static void fault(HttpExchange exchange, int code, String description) throws java.io.IOException {
        reply(exchange, 500, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError>"
            + "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription>"
            + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    static void reply(HttpExchange exchange, int code, String type, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
