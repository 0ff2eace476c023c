// Stand-in for the app's remote servers (they can't be reached here): one HTTPS server on 127.0.0.1:443 that
// answers for every host name the code uses (the JVM's hosts file, stubs/hosts, maps them to this machine),
// computing each reply from the data files in stubs/data and from the request. Used by the tests and the start run.
package com.rentalin.tv.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandIns {
    /** The folder of the stand-ins (stubs/), from the system property rentalin.stubs. */
    public static final File DIR = new File(System.getProperty("rentalin.stubs", "stubs"));
    private static final String STARTED = "rentalin.standins.started";
    private static final Map<String, Function<RecordedRequest, MockResponse>> HOSTS = new HashMap<>();

    static {
        // One handler a host (or a few hosts), each in its own class of this package.
        HOSTS.put("addon.example", new AddonHost());
        HOSTS.put("v3-cinemeta.strem.io", new AddonDirectoryHost());
        HOSTS.put("cdn.example", new CdnHost());
        HOSTS.put("api.streamapp.example", new IntroDbHost());
        HOSTS.put("api.github.com", new GithubHost());
        HOSTS.put("media-gateway.example", new TmdbHost("/mediaApi/v1/tmdb/"));
        HOSTS.put("titles.example", new TmdbHost("/api/v1/tmdb/"));
        HOSTS.put("tracking-api.example", new TrackingHost());
        HOSTS.put("cloud-functions.example", new CloudFunctionsHost());
        HOSTS.put("reports.example", new ReportsHost());
        HOSTS.put("media.example", new MediaHost());
    }

    /** Starts the server once per JVM and makes this JVM's TLS trust its certificate; call it before each test. */
    public static synchronized void start() throws Exception {
        File trust = new File(DIR.getParentFile(), "target/standins-trust.p12");
        if (System.getProperty(STARTED) == null) {
            List<String> names = hostNames();
            HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build();
            HeldCertificate.Builder server = new HeldCertificate.Builder().signedBy(ca).commonName("stand-ins");
            for (String name : names) server.addSubjectAlternativeName(name);
            HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                    .heldCertificate(server.build(), ca.certificate()).build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stand-in-ca", ca.certificate());
            trust.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(trust)) { store.store(out, "standins".toCharArray()); }
            MockWebServer web = new MockWebServer();
            web.useHttps(serverCertificates.sslSocketFactory(), false);
            // Only HTTP/1.1 is offered, whereas real hosts such as api.github.com also negotiate
            // HTTP/2.
            web.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            web.setDispatcher(new Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    String host = request.getHeader("Host");
                    host = host == null ? "" : host.replaceAll(":\\d+$", "");
                    Function<RecordedRequest, MockResponse> handler = HOSTS.get(host);
                    try {
                        return handler == null ? new MockResponse().setResponseCode(404) : handler.apply(request);
                    } catch (RuntimeException error) {
                        // A handler that throws yields a 500 whose body is the exception's text, a
                        // reply the real hosts never give.
                        return new MockResponse().setResponseCode(500).setBody(String.valueOf(error));
                    }
                }
            });
            web.start(InetAddress.getByName("127.0.0.1"), 443);
            System.setProperty(STARTED, "true");
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standins");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(trust)) { store.load(in, "standins".toCharArray()); }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static List<String> hostNames() throws Exception {
        List<String> names = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(new File(DIR, "hosts").toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) names.add(parts[1]);
        }
        return names;
    }

    /** A data file of stubs/data as text. */
    public static String data(String name) {
        try { return new String(Files.readAllBytes(Paths.get(DIR.getPath(), "data", name)), "UTF-8"); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(String.valueOf(body));
    }
}
