// Host helper for the server stand-ins on this machine: an HTTPS server on 127.0.0.1 with the
// self-signed certificate that the build makes (loopback/loopback.p12), and trust(), which makes
// this process's HTTPS clients accept that certificate (the host's part, as a device would carry
// the server's CA).
package loopback;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoopbackHttpsServer {
    private static final char[] PASSWORD = "loopback".toCharArray();
    private static SSLContext sContext;

    private final HttpsServer mServer;

    public LoopbackHttpsServer() throws Exception {
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context()));
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public LoopbackHttpsServer handle(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
        return this;
    }

    public LoopbackHttpsServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** https://127.0.0.1:port/ */
    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Makes HttpsURLConnection, in this process, trust the servers' certificate. */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
    }

    private static synchronized SSLContext context() throws Exception {
        if (sContext == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = LoopbackHttpsServer.class.getResourceAsStream("loopback.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("loopback", keys.getCertificate("loopback"));

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            sContext = SSLContext.getInstance("TLS");
            sContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return sContext;
    }
}
