package com.zalnoren.mbs.certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The CertificateVerifier interface is used to avoid the same behavior
 * of checkServerTrusted and checkClientTrusted methods in 
 * javax.net.ssl.X509TrustManager interface
 *
 */
public interface CertificateVerifier {

    /**
     * Checks the certificates chain
     * 
     * @param chain
     *            the peer certificate chain
     * @throws java.security.cert.CertificateException
     *          if the chain is not checked
     */
    public void checkCertificate(X509Certificate[] chain) throws CertificateException;
}
