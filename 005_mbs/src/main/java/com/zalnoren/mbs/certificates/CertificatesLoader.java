package com.zalnoren.mbs.certificates;

import com.zalnoren.mbs.impl.certificate.BrowserCertificateLoader;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Abstract loader of trusted certificates. The last created instance is
 * kept as the singleton instance.
 * 
 */
public abstract class CertificatesLoader {

	public static final boolean DEBUG = Boolean.getBoolean("browser.security.debug");
	private static CertificatesLoader anInstance;

	/**
	 * Each construction replaces the shared instance, so the most recently created loader, of any
	 * subclass, is the one getInstance returns.
	 */
	protected CertificatesLoader() {
		anInstance = this;
	}


	/**
	 * Falls back to a BrowserCertificateLoader only when no loader has been constructed yet.
	 */
	public static CertificatesLoader getInstance() {
		if (anInstance == null) {
			anInstance = new BrowserCertificateLoader();
		}
		return anInstance;
	}

	/**
	 * Add user dialog verifier to this CertificateLoader.
	 * @param verifier
	 */
	public abstract void setCertificatesVerifier(CertificateVerifier verifier);

    /**
     * Get the user dialog verifier from the CertificateLoader.
     */
    public abstract CertificateVerifier getCertificatesVerifier();

	/**
	 * Add certificates updater listener.
	 * 
	 * @param updater
	 *            the listener implementation.
	 */
	public abstract void setCertificatesUpdater(CertificatesUpdater updater);

	/**
	 * Tries to load certificates from persistent storage.
	 */
	public abstract void loadCertificates();

	public abstract int getCount();

        /**
	 * Returns array with all trusted certificates.
	 * 
	 * @return array with all trusted certificates.
	 */
	public abstract X509Certificate[] getTrustedCertificates();

	/**
	 * Saves the given certificate as trusted.
	 * 
	 * @param certificate
	 *            the certificate.
	 */
	public abstract void saveTrustedCertificate(X509Certificate certificate) throws IOException, CertificateException;

	/**
	 * Adds the given certificate as trusted only for current session.
	 * 
	 * @param certificate
	 *            the certificate.
	 */
	public abstract void addTrustedCertificateForSession(X509Certificate certificate) throws CertificateException;

	/**
	 * Removes the pointed trusted certificate from the store.
	 * 
	 * @param index
	 *            the position.
	 */
	public abstract void deleteTrustedCertificate(int index);

        /**
         * Returns a human-readable name of the subject of this certificate.
         *
         * @param cert
         * @return the subject's common name, organization or organizational unit
         */
        public static String certificateName(X509Certificate cert) {
            // Reads the shared instance directly rather than through getInstance, so a loader must
            // already have been constructed before this is called.
            return anInstance.certificateNameImpl(cert);
        }

        protected abstract String certificateNameImpl(X509Certificate cert);
}
