package com.zalnoren.mbs.certificates;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * CertificatesUpdater interface declares methods needed for pushing the updated
 * data from the CertificatesLoader to the corresponding TLS client
 * 
 */
public interface CertificatesUpdater {

    /**
     * Updates the currently set trusted certificates in the TLS client.
     */
    public void updateCertificatesToTLSClient();

    /**
     * Returns the instance of CertificateFactory used for creating Certificates
     * from byte representations.
     * 
     * @return CertificateFactory instance
     */
    public CertificateFactory getCFInstance() throws CertificateException;

}
