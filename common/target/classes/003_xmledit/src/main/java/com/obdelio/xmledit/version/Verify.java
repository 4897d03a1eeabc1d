package com.obdelio.xmledit.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * @exclude
 */
public final class Verify {
    // X.509-encoded RSA public key (placeholder).
    private static final byte[] publicKeyBytes = {
        (byte) 0x00
    };

    /**
     * Returns false when the signature does not match. Throws when the public key bytes or the
     * algorithms are unusable. The key is decoded again on each call.
     */
    public static boolean verify(byte[] dataBytes, byte[] signatureBytes)
        throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidKeyException, SignatureException {

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        PublicKey publicKey =
            KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);

        // Must match the algorithm the keys were signed with, or every existing key is rejected.
        Signature signature =
            Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey);
        signature.update(dataBytes);
        return signature.verify(signatureBytes);
    }

    /**
     * Command-line check: exits with 0 when the signature matches, 2 when it does not, and 1 on
     * bad usage.
     */
    public static void main(String args[]) throws Exception {
        if (args.length != 2) {
            System.err.println("java com.obdelio.evalkey.Verify in_data_file in_signature_file");
            System.exit(1);
        }

        if (!verify(loadBytes(args[0]), loadBytes(args[1]))) {
            System.out.println("'" + args[0] + "' HAS BEEN ALTERED!");
            System.exit(2);
        } else {
            System.out.println("'" + args[0] + "' OK.");
            System.exit(0);
        }
    }

    private static final byte[] loadBytes(String filename) throws IOException {
        File file = new File(filename);

        FileInputStream in = new FileInputStream(file);
        // The array is sized from the file length before reading, so the file must fit in an
        // int-sized array.
        byte[] bytes = new byte[(int) file.length()];
        
        int k = 0;
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                System.arraycopy(buffer, 0, bytes, k, n);
                k += n;
            }
        } finally {
            in.close();
        }

        return bytes;
    }

    private static final void writeBytes(byte[] bytes, String filename)
        throws IOException {

        FileOutputStream out = new FileOutputStream(filename);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }
}
