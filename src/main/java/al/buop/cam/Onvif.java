package al.buop.cam;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Just enough ONVIF for the app: WS-Discovery, the probe of one device (media
 * profiles and their stream URIs) and motion events from a pull point. SOAP 1.2
 * over plain HTTP; elements are matched by local name, so any prefix works.
 */
final class Onvif {

    /** The WS-Discovery group; the JVM property onvif.discovery (host:port) points it elsewhere. */
    private static final String DISCOVERY = "239.255.255.250:3702";
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String DEVICE = "http://www.onvif.org/ver10/device/wsdl";
    private static final String MEDIA = "http://www.onvif.org/ver10/media/wsdl";
    private static final String EVENTS = "http://www.onvif.org/ver10/events/wsdl";
    private static final String WSS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";
    private static final Pattern NAME = Pattern.compile("onvif://www\\.onvif\\.org/name/([^\\s<]+)");
    private static final Pattern TOKEN = Pattern.compile("<(?:[\\w.-]+:)?Profiles\\s[^>]*?\\btoken=\"([^\"]*)\"");
    private static final Pattern MOTION = Pattern.compile("<(?:[\\w.-]+:)?SimpleItem"
            + "(?=[^>]*\\bName=\"(?:IsMotion|State|Motion)\")(?=[^>]*\\bValue=\"true\")");

    private final String xaddr, user, pass;
    /** The camera's event service, set by MotionService from the stored camera. */
    String eventsUrl;

    Onvif(String xaddr, String user, String pass) {
        this.xaddr = xaddr;
        this.user = user;
        this.pass = pass;
    }

    /** Devices answering a Probe within the time; an error ends the wait with what was found. */
    static JSONArray discover(int timeoutMs) {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        String target = System.getProperty("onvif.discovery", DISCOVERY);
        int colon = target.lastIndexOf(':');
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] probe = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\""
                    + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                    + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                    + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
                    + "<a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
                    + "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
                    + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>"
                    + "</s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe>"
                    + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            byte[] buf = new byte[65535];
            long end = System.currentTimeMillis() + timeoutMs;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                s.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                for (String m : all(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8), "ProbeMatch")) {
                    // A device may list several addresses; the first HTTP one is its device service.
                    for (String xa : text(m, "XAddrs").split("\\s+")) {
                        if (!xa.startsWith("http") || !seen.add(xa)) continue;
                        URL u = new URL(xa);
                        JSONObject d = new JSONObject().put("xaddr", xa).put("host", u.getHost())
                                .put("port", u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
                        String name = name(text(m, "Scopes"));
                        if (!name.isEmpty()) d.put("name", name);
                        out.put(d);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // The receive timeout at the end lands here too.
        }
        return out;
    }

    /** Puts URL-encoded user:pass@ after the scheme; an empty user leaves the URL as it is. */
    static String withLogin(String url, String user, String pass) {
        int s = url.indexOf("://");
        if (user.isEmpty() || s < 0) return url;
        return url.substring(0, s + 3) + encode(user) + ":" + encode(pass) + "@" + url.substring(s + 3);
    }

    /** Services, stream URIs of the first two media profiles and the device's name. */
    JSONObject probe() throws Exception {
        String caps = call(xaddr, "<GetCapabilities xmlns=\"" + DEVICE + "\"><Category>All</Category></GetCapabilities>", 10_000);
        String media = text(text(caps, "Media"), "XAddr");
        if (media.isEmpty()) throw new IOException("The camera offers no ONVIF media service");
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(call(media, "<GetProfiles xmlns=\"" + MEDIA + "\"/>", 10_000));
        while (m.find()) tokens.add(m.group(1));
        if (tokens.isEmpty()) throw new IOException("The camera has no media profile");
        JSONObject out = new JSONObject()
                .put("onvif", xaddr)
                .put("eventsUrl", text(text(caps, "Events"), "XAddr"))
                .put("rtspMain", streamUri(media, tokens.get(0)))
                // Without a second profile the sub stream is the main one.
                .put("rtspSub", streamUri(media, tokens.get(Math.min(1, tokens.size() - 1))));
        String name = name(call(xaddr, "<GetScopes xmlns=\"" + DEVICE + "\"/>", 10_000));
        if (!name.isEmpty()) out.put("name", name);
        return out;
    }

    /** Creates a pull-point subscription at eventsUrl and returns its address. */
    String subscribe() throws Exception {
        String r = call(eventsUrl, "<CreatePullPointSubscription xmlns=\"" + EVENTS + "\">"
                + "<InitialTerminationTime>PT10M</InitialTerminationTime></CreatePullPointSubscription>", 10_000);
        String sub = text(text(r, "SubscriptionReference"), "Address");
        if (sub.isEmpty()) throw new IOException("The camera gave no pull point");
        return sub;
    }

    /** Waits up to 5 s for events; true when one of them says motion is on. */
    boolean pull(String sub) throws Exception {
        return MOTION.matcher(call(sub, "<PullMessages xmlns=\"" + EVENTS + "\"><Timeout>PT5S</Timeout>"
                + "<MessageLimit>16</MessageLimit></PullMessages>", 15_000)).find();
    }

    void unsubscribe(String sub) {
        try {
            call(sub, "<Unsubscribe xmlns=\"http://docs.oasis-open.org/wsn/b-2\"/>", 5_000);
        } catch (Exception ignored) {
        }
    }

    private String streamUri(String media, String token) throws Exception {
        String r = call(media, "<GetStreamUri xmlns=\"" + MEDIA + "\"><StreamSetup>"
                + "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>"
                + "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>"
                + "</StreamSetup><ProfileToken>" + escape(token) + "</ProfileToken></GetStreamUri>", 10_000);
        return text(r, "Uri");
    }

    /** One SOAP request; errors come back as short messages the page can show. */
    private String call(String url, String body, int readMs) throws Exception {
        byte[] req = envelope(body).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = null;
        int code;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5_000);
            c.setReadTimeout(readMs);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) { o.write(req); }
            code = c.getResponseCode();
        } catch (IOException e) {
            if (c != null) c.disconnect();
            throw new IOException("Camera not reachable");
        }
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            String r = b.toString("UTF-8");
            // Cameras refuse a login with HTTP 401 or a NotAuthorized fault.
            if (code == 401 || r.contains("NotAuthorized")) throw new SecurityException("Wrong user name or password");
            if (code >= 400) {
                String reason = text(r, "Text");
                throw new IOException(reason.isEmpty() ? "Camera answered HTTP " + code : "Camera error: " + reason);
            }
            return r;
        } finally {
            c.disconnect();
        }
    }

    /** SOAP envelope; with a user, a WS-Security UsernameToken with PasswordDigest. */
    private String envelope(String body) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"")
                .append(SOAP).append("\"><s:Header>");
        if (!user.isEmpty()) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = f.format(new Date());
            // Digest = Base64(SHA-1(nonce + created + password)).
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(nonce);
            sha.update(created.getBytes(StandardCharsets.UTF_8));
            sha.update(pass.getBytes(StandardCharsets.UTF_8));
            sb.append("<Security s:mustUnderstand=\"1\" xmlns=\"").append(WSS).append("wssecurity-secext-1.0.xsd\">")
                    .append("<UsernameToken><Username>").append(escape(user)).append("</Username>")
                    .append("<Password Type=\"").append(WSS).append("username-token-profile-1.0#PasswordDigest\">")
                    .append(Base64.encodeToString(sha.digest(), Base64.NO_WRAP)).append("</Password>")
                    .append("<Nonce EncodingType=\"").append(WSS).append("soap-message-security-1.0#Base64Binary\">")
                    .append(Base64.encodeToString(nonce, Base64.NO_WRAP)).append("</Nonce>")
                    .append("<Created xmlns=\"").append(WSS).append("wssecurity-utility-1.0.xsd\">")
                    .append(created).append("</Created></UsernameToken></Security>");
        }
        return sb.append("</s:Header><s:Body>").append(body).append("</s:Body></s:Envelope>").toString();
    }

    /** Bodies of every element with this local name. */
    private static List<String> all(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([\\s\\S]*?)</(?:[\\w.-]+:)?"
                + name + ">").matcher(xml);
        List<String> r = new ArrayList<>();
        while (m.find()) r.add(m.group(1));
        return r;
    }

    private static String text(String xml, String name) {
        List<String> a = all(xml, name);
        return a.isEmpty() ? "" : a.get(0).trim();
    }

    /** The name scope (onvif://www.onvif.org/name/...), or "". */
    private static String name(String scopes) {
        Matcher m = NAME.matcher(scopes);
        try { return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : ""; } catch (Exception e) { return ""; }
    }

    private static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
