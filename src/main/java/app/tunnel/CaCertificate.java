package app.tunnel;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * The portal's CA certificate on the device: whether the system already trusts it, and a copy in
 * Downloads that the user can pick in the security settings (Android 11 and later allow no other
 * way for an app).
 */
public final class CaCertificate {
    public static final String FILE_NAME = "filter-ca.crt";

    private CaCertificate() {
    }

    /**
     * True when the certificate (DER or PEM) is among the trusted CA certificates of the device,
     * system or user. Anything that cannot be checked counts as not trusted.
     */
    public static boolean isTrusted(byte[] bytes) {
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                if (cert.equals(store.getCertificate(aliases.nextElement()))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the certificate to Downloads/filter-ca.crt and returns the file. Failures come as
     * IllegalStateException with the cause's message, so coroutine bodies can pass them on.
     */
    public static File saveToDownloads(byte[] bytes) {
        try {
            return write(bytes);
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static File write(byte[] bytes) throws IOException, CertificateException {
        // Parsing first keeps a broken download from being offered to the user.
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no directory " + dir);
        }
        File file = new File(dir, FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
