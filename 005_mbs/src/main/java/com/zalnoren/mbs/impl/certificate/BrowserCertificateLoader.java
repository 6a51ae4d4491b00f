package com.zalnoren.mbs.impl.certificate;

import com.zalnoren.mbs.certificates.CertificateVerifier;
import com.zalnoren.mbs.certificates.CertificatesLoader;
import com.zalnoren.mbs.certificates.CertificatesUpdater;
import com.zalnoren.mbs.impl.handler.base.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BrowserCertificateLoader extends CertificatesLoader {
    /** Holds the name of the folder for the trusted certificates */
    private static final String CERT_DIR = "certs";

    /**
     * Shared by all instances and resolved only once; dispose clears it so the next constructor
     * resolves it again.
     */
    private static File certDir;

    // array with the local trusted certificates represented as byte arrays
    protected byte[][] trustedBytes;
    // Vector with certificates created from the byte arrays
    protected Vector trustedCertificates;
    // Vector with file names for the trusted certificates
    protected Vector trustedFileNames;

    protected CertificatesUpdater updater;

    /**
     * Stays true after dispose, so this instance never reloads.
     */
    private boolean alreadyLoaded = false;

    private CertificateVerifier userDialogVerifier;

    /**
     * Creates new instance of BrowserCertificateLoader if the certificates
     * directory does not exist it is created
     */
    public BrowserCertificateLoader() {
        if (certDir == null) {
            certDir = FileManager.getFile(CERT_DIR);

        }
        if (!certDir.exists()) {
            certDir.mkdirs();
        }
    }

    /**
     * The updater is assigned before loading because parsing the stored bytes asks it for the
     * CertificateFactory.
     */
    public void setCertificatesUpdater(CertificatesUpdater updater) {
        this.updater = updater;
        loadCertificates();
    }

    /**
     * Returns the trusted certificates as byte arrays
     * 
     * @return the trusted certificates as byte arrays
     */
    public byte[][] getTrustedCertificates(String p1) {
        return trustedBytes;
    }

    public Vector getTrustedCertificatesObject() {
        return trustedCertificates;
    }

    public X509Certificate[] getTrustedCertificates() {
        // Entries may be null where a stored file could not be parsed.
        X509Certificate[] certs = new X509Certificate[getCount()];
        trustedCertificates.copyInto(certs);
        return certs;
    }

    /**
     * Currently does nothing
     * 
     * @return null
     */
    public byte[][][] getOwnCertChains(String p1) {
        return null;
    }

    /** Returns number of the trusted certificates */
    public int getCount() {
        return trustedCertificates.size();
    }

    /**
     * Currently does nothing
     * 
     * @return null
     */
    public byte[][] getOwnCertChainNo(int p1, String p2) {
        return null;
    }

    /** Currently returns always 0 */
    public int getOwnCertChainsCount(String p1) {
        return 0;
    }

    /**
     * Currently does nothing
     * 
     * @return null
     */
    public byte[][] getOwnKeyPairs(String p1)

    {
        return null;
    }

    /**
     * Currently does nothing
     * 
     * @return null
     */
    public byte[] getOwnKeyPairNo(int p1, String p2) {
        return null;
    }

    /** Currently returns always 0 */
    public int getOwnKeyPairsCount(String p1) {
        return 0;
    }

    public Properties getProperties() {
        return null;
    }

    /**
     * Reads data from input and creates buffer containing data. This result is
     * returned as byte[]
     * 
     * @param input
     *            the input stream to be read.
     * @return the read data or empty array if no data was read.
     * @exception IOException
     *                if reading error occurs.
     */
    protected static byte[] toByteArray(InputStream input) throws IOException {
        // A null stream yields an empty array rather than an exception.
        if (input == null) {
            return new byte[0];
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        // An exception on this first read propagates, but a later read failure just ends the loop
        // and keeps the bytes read so far. For example, 2500 bytes arrive as 1024, 1024 and 452.
        int l = input.read(bytes);

        while (l > 0) {
            buffer.write(bytes, 0, l);
            try {
                l = input.read(bytes);
            } catch (Exception e) {
                l = -1;
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Loads the trusted certificates once and updates them to the TLS Client.
     */
    public void loadCertificates() {
        if (DEBUG) {
            System.out.println("[Security] load browser trusted certificates ");
        }
        if (alreadyLoaded)
            return;
        alreadyLoaded = true;
        loadCertificateBytes();
        createCertificates();
        // update TLS client trusted cert.list
        updateCertificatesToTLSClient();

        if (DEBUG) {
            System.out
                    .println("[Security] trusted certificates = " + getCount());
        }
    }

    private void loadCertificateBytes() {
        // trustedFileNames, trustedBytes and trustedCertificates are kept index-aligned, so
        // position i refers to the same certificate in all three.
        String[] files = certDir.list();

        int length = (files != null) ? files.length : 0;
        System.out.println("Found " + length + " certificates in folder "
                + certDir);
        this.trustedFileNames = new Vector(length, 2);
        if (length == 0) {
            // there are no certificates
            trustedBytes = new byte[0][0];
        } else {
            Vector bytesVector = new Vector(length, 2);
         
            for (int i = 0; i < length; i++) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(FileManager.getFile(CERT_DIR,
                                               files[i]));
                    bytesVector.addElement(toByteArray(is));
                    // The name is added only after the read succeeds, so a failed file leaves no
                    // entry in either list.
                    trustedFileNames.addElement(files[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // May be shorter than the number of files listed when some reads failed.
            trustedBytes = new byte[bytesVector.size()][];
            bytesVector.copyInto(trustedBytes);
        }
    }

    private void createCertificates() {
        int length = (trustedBytes != null) ? trustedBytes.length : 0;
        this.trustedCertificates = new Vector(length, 2);
        for (int i = 0; i < length; i++) {
            Certificate cert;
            try {
                // A parse failure adds null instead of skipping, which keeps this list aligned
                // with trustedBytes and trustedFileNames.
                cert = updater.getCFInstance().generateCertificate(
                        new ByteArrayInputStream(trustedBytes[i]));
                // trust this certificate
                trustedCertificates.addElement(cert);
            } catch (Exception e) {
                e.printStackTrace();
                // could not create the certificate
                trustedCertificates.addElement(null);
            }
        }
    }

    public void saveTrustedCertificate(X509Certificate cert) throws IOException, CertificateException {
        if (DEBUG) {
            System.out.println("[Security] SAVE Certificate ");
            System.out.println("--------------------------- ");
            System.out.println(cert);
            System.out.println("--------------------------- ");
        }
        // The certificate is added to the in-memory lists only after saveBytes returns, so a write
        // failure throws and leaves the lists unchanged.
        byte[] bytes = cert.getEncoded();
        // save certificate to trusted
        addTrustedImpl(bytes, cert, this.saveBytes(bytes));
        if (DEBUG) {
            System.out.println("[Security] Saved Certificate \n");
        }
    }

    private void addTrustedImpl(byte[] bytes, Certificate cert, String filename) {
        trustedFileNames.addElement(filename);
        // add the certificate to the trusted list
        trustedBytes = addToArray(trustedBytes, bytes);
        trustedCertificates.addElement(cert);
        // notify the TLSClient
        updateCertificatesToTLSClient();
    }

    public void addTrustedCertificateForSession(X509Certificate cert) throws CertificateException {
        // No file is written; the marker name keeps trustedFileNames aligned with the other two
        // lists.
        addTrustedImpl(cert.getEncoded(), cert, "session-only");
    }

    private String saveBytes(byte[] bytes) throws IOException {
        FileOutputStream fos = null;
        try {
            // The file name is the current time in milliseconds followed by ".cer", counted up
            // until no file of that name exists.
            long time = System.currentTimeMillis();
            String name = "" + time + ".cer";
            File file = FileManager.getFile(CERT_DIR, name);
            while (!file.createNewFile()) {
                time++;
                name = "" + time + ".cer";
                file = FileManager.getFile(CERT_DIR, name);
            }
            fos = new FileOutputStream(file);
            fos.write(bytes);
            return name;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a new array with the given bytes added as last element.
     * 
     * @param array
     *            the array where we add.
     * @param element
     *            the new element to add to the array.
     * @return a new array with the given bytes added as last element.
     */
    private static byte[][] addToArray(byte[][] array, byte[] element) {
        byte[][] out;
        // Starts a one-element array for an empty or null input; otherwise copies the references
        // into a longer array. For example, 3 entries become 4.
        if (array == null || array.length == 0) {
            out = new byte[1][0];
            out[0] = element;
        } else {
            int l = array.length;
            out = new byte[l + 1][];
            System.arraycopy(array, 0, out, 0, l);
            out[l] = element;
        }
        return out;
    }

    /**
     * Remove array at pointed position from the cert bytes.
     * 
     * @param array
     *            - array with cert bytes.
     * @param position
     *            - position of the array that will be removed.
     * @return the new cert bytes.
     */
    private static byte[][] removeFromArray(byte[][] array, int position) {
        // An out-of-range position returns the same array unchanged.
        if (array == null || position < 0 || position >= array.length) {
            return array;
        }

        byte[][] out = new byte[array.length - 1][];
        System.arraycopy(array, 0, out, 0, position);
        // For 4 entries and position 1, entry 0 is copied first, then entries 2 and 3 move to 1
        // and 2. The count is 3 - 1 = 2.
        System
                .arraycopy(array, position + 1, out, position, out.length - position);
        return out;
    }

    public void deleteTrustedCertificate(int position) {
        // Bounds are checked against the certificate count, which is the same for all three lists.
        if (position < 0 || position >= getCount()) {
            return;
        }
        if (DEBUG) {
            System.out.println("[Security] REMOVE Certificate " + position);
        }
        // remove the selected certificate file
        File file = FileManager.getFile(CERT_DIR, (String) trustedFileNames
                .elementAt(position));
        // The result of delete is not checked, so the entry is removed from memory even if the
        // file remains.
        file.delete();

        // remove the file name and bytes of the selected certificate
        trustedFileNames.removeElementAt(position);
        trustedBytes = removeFromArray(trustedBytes, position);

        // remove the certificate object
        trustedCertificates.removeElementAt(position);
        // notify the TLS Client about the change of trusted certificates
        updateCertificatesToTLSClient();
        if (DEBUG) {
            System.out.println("[Security] Removed Certificate " + position);
        }
    }

    protected String certificateNameImpl(X509Certificate cert) {
        String name = cert.getSubjectDN().getName();
        System.out.println("CERTIFICATE INFO: " + name);

        if (name == null || name.length() == 0) {
            return "";
        }

        try {
            String commonName = null, organization = null, organizationUnit = null;

            // Splits on commas that are not escaped or quoted, and drops the escapes and quotes.
            // For example, "CN=Foo, O=Bar" gives "Foo", and CN="Foo, Inc" gives "Foo, Inc". A
            // repeated attribute keeps its last value.
            Vector as = splitName(name);
            Object key = null;
            for (int i = 0; i < as.size(); i++) {
                key = as.elementAt(i);
                String value = ((String) key).trim();
                if (value.startsWith("CN=")) {
                    commonName = ((String) key).substring(((String) key).indexOf('=') + 1).trim();

                } else if (value.startsWith("O=")) {
                    organization = ((String) key).substring(((String) key).indexOf('=') + 1).trim();

                } else if (value.startsWith("OU=")) {
                    organizationUnit = ((String) key).substring(((String) key).indexOf('=') + 1).trim();

                }
            }

            // The common name is preferred, then the organization, then the organizational unit.
            // An empty string is returned when none is present or parsing throws.
            if (commonName != null) {
                return commonName;
            } else if (organization != null) {
                return organization;
            } else if (organizationUnit != null) {
                return organizationUnit;
            }
            return "";
        } catch (Exception e) {

        }

        return "";
    }

    private static Vector splitName(String name) {
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                part.append(name.charAt(++i));
            } else if (c == ',' && !quoted) {
                parts.addElement(part.toString());
                part.setLength(0);
            } else if (c == '"') {
                quoted = !quoted;
            } else {
                part.append(c);
            }
        }
        parts.addElement(part.toString());
        return parts;
    }

    /** Notifies the TLS Client about new trusted certificates */
    protected void updateCertificatesToTLSClient() {
        // Nothing is pushed until an updater has been set.
        if (updater != null) {
            if (DEBUG) {
                System.out
                        .println("[Security] Update Certificates to TLS Client");
            }
            updater.updateCertificatesToTLSClient();
            if (DEBUG) {
                System.out
                        .println("[Security] Updated Certificates to TLS Client");
            }
        }
    }

    public void dispose() {
        certDir = null;

        trustedBytes = null;
        if (trustedCertificates != null) {
            trustedCertificates.removeAllElements();
            trustedCertificates = null;
        }
        trustedFileNames = null;
        updater = null;
    }

    public void setCertificatesVerifier(CertificateVerifier verifier) {
        this.userDialogVerifier = verifier;
        
    }

    public CertificateVerifier getCertificatesVerifier() {
        return this.userDialogVerifier;
    }
}
