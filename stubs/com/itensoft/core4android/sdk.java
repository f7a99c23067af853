// Stand-in for the itensoft document-protection SDK (com.itensoft.core4android.sdk, licensed, not
// served). There is no licence here: Start(..) always refuses, whatever the key, and so does
// decryptFileEx(..), which needs a started SDK. getFileStatus(path) tells a plain file (1) from a
// protected one (2: the file begins with the marker "ITSPROTECT"), and -1 when it cannot be read.
// insertKey(..) keeps the document key it is given.
package com.itensoft.core4android;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class sdk {

    private static final int STATUS_PLAIN = 1;
    private static final int STATUS_PROTECTED = 2;
    private static final int STATUS_UNREADABLE = -1;
    /** Start: no valid licence. */
    private static final int ERROR_NO_LICENCE = -101;
    /** decryptFileEx: the SDK was not started. */
    private static final int ERROR_NOT_STARTED = -102;

    private static final byte[] MARKER = "ITSPROTECT".getBytes(StandardCharsets.US_ASCII);

    private static volatile String key;

    private sdk() {
    }

    /** Always refuses: no licence key can start this stand-in. */
    public static int Start(String licenceKey) {
        return ERROR_NO_LICENCE;
    }

    public static void insertKey(String documentKey) {
        key = documentKey;
    }

    public static int getFileStatus(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] head = new byte[MARKER.length];
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return read == head.length && Arrays.equals(head, MARKER) ? STATUS_PROTECTED : STATUS_PLAIN;
        } catch (IOException e) {
            return STATUS_UNREADABLE;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Always fails: decryption needs a started SDK, and Start never succeeds. */
    public static int decryptFileEx(String source, String target) {
        return ERROR_NOT_STARTED;
    }
}
