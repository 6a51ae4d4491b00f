/*
 * Decides whether TLS peers are trusted. It first asks the platform's default X509TrustManager,
 * found through a TrustManagerFactory initialised without a key store. When that rejects a server
 * chain, the chain is still accepted if its leaf equals a certificate held by CertificatesLoader,
 * or if the loader's certificates verifier returns without throwing. The constructor creates an
 * empty JKS key store, registers this object as the loader's CertificatesUpdater, then looks up
 * the default manager. If none is found, the field stays null and client checks fail.
 */
package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.certificates.CertificatesLoader;
import com.zalnoren.mbs.certificates.CertificatesUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyX509TrustManager implements X509TrustManager, CertificatesUpdater {
  private File trustCertsFile;

  /**
   * The same pass phrase is used when storeCertificatesFile writes the key store.
   */
  private final char[] passPhrase = "passphrase".toCharArray();

  X509TrustManager sunJSSEX509TrustManager;

  private KeyStore keyStore;

  private CertificatesLoader certificateManager;

  MyX509TrustManager() throws Exception {
    // A relative path, so the file is written in the process's working directory by
    // storeCertificatesFile.
    trustCertsFile = new File("trustedCerts");

    keyStore = KeyStore.getInstance("JKS");
    // Loading from a null stream creates an empty key store.
    keyStore.load(null, passPhrase);

    loadCertificates();

    updateCertificatesFactory();
  }

  
  private void loadCertificates() {
    certificateManager = CertificatesLoader.getInstance();
    // the loader parses the stored certificates with this updater's factory, then loads them
    certificateManager.setCertificatesUpdater(this);
  }

  /**
   * Nothing to push: checkServerTrusted reads the loader's trusted certificates at each check.
   */
  public void updateCertificatesToTLSClient() {
  }

  public CertificateFactory getCFInstance() throws CertificateException {
    // Each call returns a new X.509 CertificateFactory from the installed providers.
    return CertificateFactory.getInstance("X.509");
  }

  public void updateCertificatesFactory() throws Exception {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      System.out.println("Default TrustManager found for algorithm: " + TrustManagerFactory.getDefaultAlgorithm());
      
      // A null key store makes the factory use the platform's default trusted CA store.
      tmf.init((KeyStore) null);
      TrustManager tms [] = tmf.getTrustManagers();

      /*
       * Iterate over the returned trustmanagers, look
       * for an instance of X509TrustManager.  If found,
       * use that as our "default" trust manager.
       */
      for (int i = 0; i < tms.length; i++) {
        // The first X509TrustManager found is kept, and the method returns at once.
        if (tms[i] instanceof X509TrustManager) {
          sunJSSEX509TrustManager = (X509TrustManager) tms[i];
          return;
        }
      }

      throw new Exception("X509TrustManager not found!");
    } catch (Throwable t) {
      // Any failure, including the not-found exception thrown above, is only printed, so
      // construction goes on with sunJSSEX509TrustManager left null.
      System.out.println("Default TrustManagerFactory cannot be loaded");
      t.printStackTrace();
    }
  }

  public void storeCertificate(X509Certificate x) {
  }

  private X509Certificate[] addCertificate(X509Certificate[] certs, X509Certificate newCert) {
    // Grows the array by one: for a chain of 2, a new array of 3 gets the two copied to indexes 0
    // and 1 and newCert at 2.
    int currentLength = certs.length;
    X509Certificate[] result = new X509Certificate[currentLength + 1];
    System.arraycopy(certs, 0, result, 0, currentLength);
    result[currentLength] = newCert;
    return result;
  }

  public void storeCertificatesFile() throws Exception {
    // Overwrites trustedCerts each time; the stream is closed in finally even when store throws.
    FileOutputStream out = new FileOutputStream(trustCertsFile);
    try {
      keyStore.store(out, passPhrase);
    } finally {
      out.close();
    }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws
      CertificateException {
    // Client checks have no fallback: without a default manager they fail, otherwise that manager
    // alone decides.
    if (sunJSSEX509TrustManager == null) {
      throw new CertificateException("X509TrustManager not found!");
    }
    sunJSSEX509TrustManager.checkClientTrusted(chain,
                                               authType);
  }

  public  void checkServerTrusted(java.security.cert.X509Certificate[] certs,
                                  String s) throws CertificateException {
    try {
        
      // A missing default manager throws inside the try, so it reaches the same fallback as a
      // rejected chain.
      if(sunJSSEX509TrustManager!=null) sunJSSEX509TrustManager.checkServerTrusted(certs, s);
      else throw new CertificateException("X509TrustManager not found!");
      if (SecureSettings.DEBUG) {
          System.out.println("Server certificate is trusted by Certificate Authority!");
          dumpChain(certs);
      }
    } catch (CertificateException excep) {
        
        // Only the leaf, certs[0], is compared with the loader's certificates, using equals, which
        // for certificates compares their encoded forms.
        X509Certificate cert = certs[0];
        X509Certificate[] trusted = certificateManager.getTrustedCertificates();
        for (int i=0; i<trusted.length; i++){
            if (trusted[i].equals(cert)){
                if (SecureSettings.DEBUG) {
                    System.out.println("Already trusted certificate " + cert.getSubjectDN()+"");
                }
                return;
            }
        }
        
        if (SecureSettings.DEBUG) {
            System.out.println("Not trusted server certificate:");
            dumpChain(certs);
        }
        try {
            // Any Throwable from the verifier counts as a rejection, and the original
            // CertificateException from the default check is rethrown, not the verifier's.
            certificateManager.getCertificatesVerifier().checkCertificate(certs);
            if (SecureSettings.DEBUG) {
              System.out.println("User trusted server certificate:");
            }
        } catch (Throwable t){
            if (SecureSettings.DEBUG) {
              System.out.println("User didnot trusted server certificate:");
            }
          // the user rejected the certificate
          throw excep;
        }
        
    }
  }

  private void dumpChain(X509Certificate[] chain){
      String tab = "";
      // Each further certificate gets one more tab: the leaf one, its issuer two.
      for(int i = 0; i<chain.length; i++) {
        tab += "\t";
        dumpCertificate(chain[i], tab);
      }
  }
  
  private void dumpCertificate(X509Certificate chain, String tab) {
      String certificate  = chain.toString();
      String subjectDN    = chain.getSubjectDN().toString();
      String issuerDN     = chain.getIssuerDN().getName();
      String publicKey    = chain.getPublicKey().toString();
      String algorithm    = chain.getSigAlgName();
      System.out.print(tab);
      System.out.println("Certificate subject: " + subjectDN + "");
      System.out.print(tab);
      System.out.println("Certificate issuer: " + issuerDN + "");
      System.out.print(tab);
      System.out.println("Certificate publicKey: " + publicKey+"");
      System.out.print(tab);
      System.out.println("Certificate algorithm: " + algorithm +"");
  }

  public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    // Reports only the default manager's issuers, not the certificates held by the loader.
    return sunJSSEX509TrustManager.getAcceptedIssuers();
  }
}
