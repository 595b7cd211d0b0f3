/*
 * Fingerprints an APK's signers by opening it as a verifying jar and reading every entry so
 * signature checks run. It then takes the certificates of the first entry listed in the manifest,
 * hashes each public key with SHA-512, and hashes the concatenation again. getCertHash returns
 * null when no certificate is found or an error occurs before the final hash.
 */
package com.evnelia.market.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * 功能：处理文件
 */
public class ApkInspector {
    /**
     * Used for both the per-key digests and the final digest, so changing it changes every
     * fingerprint.
     */
    static public String HASH_ALGO = "SHA-512";

    //
    // PUBLIC METHODS
    //
    public static String getCertHash(String filePath) {
        String retHash = null;
        try {
            ZipFile zipFile = new ZipFile(filePath);
            List<java.security.cert.Certificate> certs = getJarCerts(zipFile
                    .getName());
            StringBuffer sb = new StringBuffer();
            int certCount = 0;

            // Several certificates are only logged; all are hashed in the order returned, so the
            // same set in another order gives a different result.
            if (certs.size() != 1) {
                Log.d(ApkInspector.class.getSimpleName(), "Certificate: " + certs.size());
            }

            for (java.security.cert.Certificate cert : certs) {
                sb.append(Hash.getHash(cert.getPublicKey()
                        .getEncoded(), HASH_ALGO));
                certCount++;
            }

            // An unsigned archive yields no certificates and ends here with null.
            if (certCount == 0) {
                return retHash;
            }

            retHash = Hash.getHash(sb.toString(), HASH_ALGO);
            zipFile.close();

        } catch (IOException e) {
            System.err.println("Read file error");
        } catch (NoSuchAlgorithmException e) {
            System.err.println("Hash algorithm not supported");
        } catch (Exception e) {
        }

        return retHash;
    }

    //
    // PRIVATE METHODS
    //
    private static List<java.security.cert.Certificate> getJarCerts(
            String apkFileName) throws IOException {
        // true enables signature verification, which the read loop below triggers.
        JarFile jf = new JarFile(apkFileName, true);
        Enumeration<JarEntry> entries = jf.entries();
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        byte[] buffer = new byte[8192];
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            entriesVec.addElement(je);
            InputStream is = jf.getInputStream(je);
            // An entry's certificates are available only after its data is read to the end, which
            // this loop ensures before the second pass.
            while (is.read(buffer, 0, buffer.length) != -1) {
                // we just read. this will throw a SecurityException
                // if a signature/digest check fails.
            }
            if (is != null)
                is.close();
        }

        Enumeration<JarEntry> e = entriesVec.elements();
        List<java.security.cert.Certificate> certs = new ArrayList<java.security.cert.Certificate>();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            if (jf.getManifest() != null) {
                // Stops at the first entry named in the manifest; if that entry is unsigned,
                // getCertificates returns null and the loop throws, which getCertHash turns into
                // null.
                if (jf.getManifest().getEntries().containsKey(je.getName())) {
                    java.security.cert.Certificate[] certificates = je
                            .getCertificates();
                    for (java.security.cert.Certificate cert : certificates) {
                        certs.add(cert);
                    }
                    break;
                }
            }
        }

        jf.close();
        return certs;
    }
}
