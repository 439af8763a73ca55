// Stand-in ONVIF network cameras for trying and testing the app here: a camera is a device, so this
// plays one or more of them on 127.0.0.1. It streams no video; the RTSP URIs it hands out are just
// addresses. It answers WS-Discovery Probes on UDP 127.0.0.1:3702 and, per camera on its own HTTP
// port, the SOAP operations that the app sends, checking each request's WS-Security UsernameToken
// digest against the user and password it was started with (a NotAuthorized fault otherwise).
// GET /motion on a camera's port marks motion: the next PullMessages of each of its subscriptions
// reports it once.
//
//   java stubs/OnvifCamera.java <user> <password> <port>=<name> [<port>=<name> ...]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifCamera {

    static String user, pass;

    public static void main(String[] a) throws Exception {
        user = a[0];
        pass = a[1];
        List<Cam> cams = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            cams.add(new Cam(Integer.parseInt(a[i].substring(0, eq)), a[i].substring(eq + 1)));
        }
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3702));
        System.out.println("ONVIF cameras ready: discovery on udp 127.0.0.1:3702, " + (a.length - 2) + " camera(s)");
        byte[] buf = new byte[65535];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            String req = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            // Resolve and every other message is dropped, whereas a real target service answers
            // Resolve with ResolveMatches.
            if (!"Probe".equals(op(req))) continue;
            // Each device answers on its own, as on a network.
            for (Cam c : cams) {
                byte[] r = envelope("<a:RelatesTo>" + text(req, "MessageID") + "</a:RelatesTo><a:Action>"
                        + "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>",
                        "<d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:"
                        + UUID.nameUUIDFromBytes(c.name.getBytes(StandardCharsets.UTF_8)) + "</a:Address>"
                        + "</a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>"
                        + c.scopes() + "</d:Scopes><d:XAddrs>" + c.base + "/onvif/device_service</d:XAddrs>"
                        + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>")
                        .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        }
    }

    static final class Cam {
        final String name, base;
        /** Subscription id to "motion not yet reported". */
        final Map<String, Boolean> subs = new HashMap<>();
        int next;

        Cam(int port, String name) throws IOException {
            this.name = name;
            base = "http://127.0.0.1:" + port;
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            s.createContext("/", x -> {
                try { handle(x); } catch (Exception e) { reply(x, 500, "text/plain", String.valueOf(e)); }
            });
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }

        String scopes() {
            return "onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        }

        void handle(HttpExchange x) throws Exception {
            String path = x.getRequestURI().getPath();
            if ("GET".equals(x.getRequestMethod()) && "/motion".equals(path)) {
                synchronized (this) { subs.replaceAll((k, v) -> true); notifyAll(); }
                reply(x, 200, "text/plain", "motion marked for " + name + "\n");
                return;
            }
            String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!authorized(req)) {
                fault(x, "ter:NotAuthorized", "Sender not Authorized");
                return;
            }
            String sub = path.substring(path.lastIndexOf('/') + 1), body;
            switch (op(req)) {
                case "GetCapabilities":
                    body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + base
                            + "/onvif/device_service</tt:XAddr></tt:Device><tt:Events><tt:XAddr>" + base
                            + "/onvif/events</tt:XAddr></tt:Events><tt:Media><tt:XAddr>" + base
                            + "/onvif/media</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
                    break;
                case "GetScopes":
                    StringBuilder items = new StringBuilder("<tds:GetScopesResponse>");
                    for (String scope : scopes().split(" "))
                        items.append("<tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>").append(scope)
                                .append("</tt:ScopeItem></tds:Scopes>");
                    body = items.append("</tds:GetScopesResponse>").toString();
                    break;
                case "GetProfiles":
                    // Both profiles are fixed names only, with none of the video source or encoder
                    // configurations that real profiles carry.
                    body = "<trt:GetProfilesResponse><trt:Profiles token=\"main\" fixed=\"true\"><tt:Name>main"
                            + "</tt:Name></trt:Profiles><trt:Profiles token=\"sub\" fixed=\"true\"><tt:Name>sub"
                            + "</tt:Name></trt:Profiles></trt:GetProfilesResponse>";
                    break;
                case "GetStreamUri":
                    String token = text(req, "ProfileToken");
                    if (!token.equals("main") && !token.equals("sub")) {
                        fault(x, "ter:NoProfile", "No such profile");
                        return;
                    }
                    body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:554/"
                            + base.substring(base.lastIndexOf(':') + 1) + "/" + token + "</tt:Uri>"
                            + "</trt:MediaUri></trt:GetStreamUriResponse>";
                    break;
                case "CreatePullPointSubscription":
                    synchronized (this) { sub = String.valueOf(++next); subs.put(sub, false); }
                    // TerminationTime is always ten minutes ahead, whatever the request asks for,
                    // and it is never enforced: a subscription lives until Unsubscribe, unlike
                    // real devices, which drop it once that time passes without renewal.
                    body = "<tev:CreatePullPointSubscriptionResponse><tev:SubscriptionReference><wsa5:Address>"
                            + base + "/onvif/subscription/" + sub + "</wsa5:Address></tev:SubscriptionReference>"
                            + "<wsnt:CurrentTime>" + Instant.now() + "</wsnt:CurrentTime><wsnt:TerminationTime>"
                            + Instant.now().plusSeconds(600) + "</wsnt:TerminationTime>"
                            + "</tev:CreatePullPointSubscriptionResponse>";
                    break;
                case "PullMessages":
                    // Only a whole-second Timeout such as PT5S is read. Any other duration, say
                    // PT1M or PT0.5S, finds no match and waits the default 10000 ms, and
                    // MessageLimit is ignored because at most one message is returned.
                    Matcher t = Pattern.compile("PT(\\d+)S").matcher(text(req, "Timeout"));
                    long end = System.currentTimeMillis() + (t.find() ? Long.parseLong(t.group(1)) * 1000 : 10_000);
                    boolean motion;
                    synchronized (this) {
                        for (long left; Boolean.FALSE.equals(subs.get(sub))
                                && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
                        // If Unsubscribe removes the subscription while this call waits, get gives
                        // null rather than FALSE, so the wait ends early and the call lands here
                        // as an InvalidArgVal fault.
                        if (!subs.containsKey(sub)) {
                            fault(x, "ter:InvalidArgVal", "Unknown subscription");
                            return;
                        }
                        motion = subs.put(sub, false);
                    }
                    body = "<tev:PullMessagesResponse><tev:CurrentTime>" + Instant.now() + "</tev:CurrentTime>"
                            + "<tev:TerminationTime>" + Instant.now().plusSeconds(600) + "</tev:TerminationTime>"
                            + (motion ? "<wsnt:NotificationMessage><wsnt:Topic Dialect=\"http://www.onvif.org/ver10/"
                            + "tev/topicExpression/ConcreteSet\">tns1:RuleEngine/CellMotionDetector/Motion</wsnt:Topic>"
                            + "<wsnt:Message><tt:Message UtcTime=\"" + Instant.now() + "\" PropertyOperation=\"Changed\">"
                            + "<tt:Data><tt:SimpleItem Name=\"IsMotion\" Value=\"true\"/></tt:Data></tt:Message>"
                            + "</wsnt:Message></wsnt:NotificationMessage>" : "") + "</tev:PullMessagesResponse>";
                    break;
                case "Unsubscribe":
                    synchronized (this) { subs.remove(sub); notifyAll(); }
                    body = "<wsnt:UnsubscribeResponse/>";
                    break;
                default:
                    fault(x, "ter:ActionNotSupported", "Not supported here: " + op(req));
                    return;
            }
            reply(x, 200, "application/soap+xml; charset=utf-8", envelope("", body));
        }
    }

    /** Checks Base64(SHA-1(nonce + created + password)) and the user name. */
    static boolean authorized(String req) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(Base64.getDecoder().decode(text(req, "Nonce")));
            sha.update(text(req, "Created").getBytes(StandardCharsets.UTF_8));
            sha.update(pass.getBytes(StandardCharsets.UTF_8));
            return user.equals(text(req, "Username"))
                    && Base64.getEncoder().encodeToString(sha.digest()).equals(text(req, "Password"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Local name of the first element in the SOAP body. */
    static String op(String req) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)").matcher(req);
        return m.find() ? m.group(1) : "";
    }

    static String text(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([\\s\\S]*?)</(?:[\\w.-]+:)?"
                + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String envelope(String header, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope"
                + " xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
                + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
                + " xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\""
                + " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
                + " xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\""
                + " xmlns:wsa5=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:tns1=\"http://www.onvif.org/ver10/topics\""
                + " xmlns:ter=\"http://www.onvif.org/ver10/error\">"
                + "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    static void fault(HttpExchange x, String subcode, String reason) throws IOException {
        reply(x, 400, "application/soap+xml; charset=utf-8", envelope("", "<s:Fault><s:Code><s:Value>s:Sender"
                + "</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code><s:Reason>"
                + "<s:Text xml:lang=\"en\">" + reason + "</s:Text></s:Reason></s:Fault>"));
    }

    static void reply(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
