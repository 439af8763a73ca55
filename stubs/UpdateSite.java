// Stand-in for the app's update website (https://updates.example/), a server that can't be had
// here. Over HTTPS on 127.0.0.1:443 it serves /version.json, computed when it starts from the APK
// it is given (versionCode and versionName from the arguments, size and SHA-256 of the file as it
// is then), and the file itself as it is at each request. The app reaches it through the JVM's
// hosts file and trust store, which the build makes (target/hosts, target/updates.p12).
//
//   java stubs/UpdateSite.java <apk> <versionCode> <versionName> <keystore.p12> <password>

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateSite {

    public static void main(String[] a) throws Exception {
        Path apk = Path.of(a[0]);
        String file = apk.getFileName().toString();
        byte[] data = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sha.append(String.format("%02x", b));
        String json = "{\"versionCode\":" + Integer.parseInt(a[1]) + ",\"versionName\":\"" + a[2]
                + "\",\"url\":\"https://updates.example/" + file + "\",\"size\":" + data.length
                + ",\"sha256\":\"" + sha + "\"}";

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a[3]))) { ks.load(in, a[4].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[4].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = path.equals("/version.json") ? json.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/" + file) ? Files.readAllBytes(apk) : null;
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = x.getResponseBody()) { o.write(body); }
            x.close();
        });
        s.start();
        System.out.println("Update site ready: https://updates.example/version.json " + json);
    }
}
