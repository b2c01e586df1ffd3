/*
 * Computes SHA-1 digests of a file or a byte array and turns them into lower-case hex text of 40
 * characters. Both digest methods hand the raw digest to bytesToHex for the text form.
 */
package de.dorlaza.androlyzer.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 checksums as lower-case hex strings of 40 characters.
 */
public class ChecksumUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getSHA1Checksum(final String filePath) throws NoSuchAlgorithmException, IOException {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The file is read in 8 KB chunks, so the whole file never has to fit in memory.
        final InputStream in = new FileInputStream(filePath);
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the first read bytes go into the digest, because the last chunk of a file
                // usually fills only part of the buffer.
                md.update(buffer, 0, read);
            }
        } finally {
            // The finally block closes the stream even when a read throws.
            in.close();
        }
        return bytesToHex(md.digest());
    }

    public static String createChecksumFromByteArray(final byte[] bytes) throws NoSuchAlgorithmException, IOException {
        return bytesToHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    /**
     * Two digits per byte, leading zeros kept: {0x0a, 0xff} gives "0aff".
     */
    public static String bytesToHex(final byte[] bytes) {
        final char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift is needed because a byte is signed: for 0xff the value is
            // -1, -1 >> 4 stays -1, and & 0xf turns it into 15, giving 'f'.
            hex[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(hex);
    }

}
