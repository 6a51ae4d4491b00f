package stubs.tls;

import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the "Zalnoren" security provider that HttpsURLConnection asks for its TLS
 * context; it hands the work to the JDK's TLS implementation.
 */
public class TlsProvider extends Provider {

    public TlsProvider() {
        super("Zalnoren", "1.0", "TLS through the JDK implementation");
        put("SSLContext.TLS", Context.class.getName());
    }

    public static class Context extends SSLContextSpi {
        private final SSLContext jdk;

        public Context() throws Exception {
            jdk = SSLContext.getInstance("TLS", "SunJSSE");
        }

        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
                throws KeyManagementException {
            jdk.init(km, tm, sr);
        }

        protected SSLSocketFactory engineGetSocketFactory() {
            return jdk.getSocketFactory();
        }

        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }
}
