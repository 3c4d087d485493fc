/*
 * Decides whether this program is licensed by reading license.txt from a folder under the user's
 * home directory, pulling payload and signature lines from it, checking the payload's
 * SHA256withRSA signature against the embedded public key, and then reading an expiry field from
 * the payload. isLicensed runs these steps in order and turns any failure or exception into false.
 * requireLicenseOrShowMessage adds a message on standard error. ensureLicenseFolderExists only
 * creates the parent folder and writes no file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

public final class LicenseGate {
    /**
     * Base64 of an X.509-encoded RSA public key, decoded again on each isLicensed call.
     */
    private static final String PUBLIC_KEY_B64 =
    	    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtJ3K5RLgl39TyU5RBl9xGwz22aPCViiF/nsk79FW0u/q1SubxD8MTkpgsmMu1ZD+gikWjp+m0PbpwGO/G+Vuw6vtm81Oth5sdkS652PW5H13+dfxdNA8kmoezL/77FyqMgrTOce0XenbHSRFCLRbXBDsfOKhkIFyj6BGBZ98Z9xge6aITnkBlFdDFw6EV5xY+J/Dh50y/zRzCBuAASrwwwfSzJD3rQNjPLK4/6m/5ElP958AsPWnTZ6DID4BV0H/Wv7/EBKJn4KIOuUOHGIkYlv7vbrd0hjHkne54V0HeYnz5gmxB7e+bm6mBoy09p6BSL9LwIHVGpMemhMxQfb7ywIDAQAB";

    private static final File LICENSE_FILE =
            new File(new File(System.getProperty("user.home"), ".firstmaths\\license"), "license.txt");

    private LicenseGate() {}

    public static void ensureLicenseFolderExists() {
        File dir = LICENSE_FILE.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is ignored, so a folder that cannot be created only shows up
            // later as a missing licence.
            dir.mkdirs();
        }
    }

    public static boolean requireLicenseOrShowMessage() {
        if (!isLicensed()) {
            System.err.println("No valid licence found. Expected licence file: " + LICENSE_FILE.getAbsolutePath());
            return false;
        }
        return true;
    }

    public static boolean isLicensed() {
        try {
            // readAll returns null for an absent path or a directory, so a missing licence gives
            // false instead of an exception.
            String content = readAll(LICENSE_FILE);
            if (content == null) return false;

            content = content.trim();
            License lic = parseLicense(content);
            if (lic == null) return false;

            PublicKey pub = loadPublicKeyFromB64(PUBLIC_KEY_B64);
            // The signature covers the exact trimmed payload text and is checked before any field
            // is read, so editing even one character of the payload makes verify return false.
            boolean ok = verifySignature(pub, lic.payload, lic.signatureB64);
            if (!ok) return false;

            String expires = extractField(lic.payload, "expires");
            if (expires == null) return false;

            if ("never".equalsIgnoreCase(expires)) {
                return true;
            }

            if (isExpired(expires)) return false;

            return true;

        } catch (Exception e) {
            // Bad Base64, an unusable key or malformed signature bytes all land here and count as
            // unlicensed.
            return false;
        }
    }

    private static final class License {
        final String payload;
        final String signatureB64;

        License(String payload, String signatureB64) {
            this.payload = payload;
            this.signatureB64 = signatureB64;
        }
    }

    private static License parseLicense(String content) {
        String payload = null;
        String sig = null;

        // Splits on LF or CRLF; when a key appears on several lines, the last one wins.
        for (String line : content.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("payload=")) {
                payload = line.substring("payload=".length()).trim();
            } else if (line.startsWith("signature=")) {
                sig = line.substring("signature=".length()).trim();
            }
        }

        if (payload == null || sig == null) return null;
        // Rejects very short values before any decoding or cryptographic work is done.
        if (payload.length() < 10 || sig.length() < 20) return null;

        return new License(payload, sig);
    }

    private static String extractField(String payload, String key) {
        // The payload is a list of key=value pairs separated by semicolons; for example
        // "id=7;expires=never" yields "never" for key "expires". The first match wins, and keys
        // are compared without regard to case.
        String[] parts = payload.split(";");
        for (String p : parts) {
            int idx = p.indexOf('=');
            // Skips entries with no '=' and entries that start with '=' (empty key).
            if (idx <= 0) continue;

            String k = p.substring(0, idx).trim();
            String v = p.substring(idx + 1).trim();

            if (k.equalsIgnoreCase(key)) {
                return v;
            }
        }
        return null;
    }

    private static boolean isExpired(String expiresDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing makes out-of-range parts such as month 13 throw, and the catch below
            // then reports the licence as expired.
            sdf.setLenient(false);
            Date exp = sdf.parse(expiresDate);

            // the license stays valid through the whole expiry day
            Calendar cal = Calendar.getInstance();
            cal.setTime(exp);
            cal.add(Calendar.DATE, 1);
            Date expEndOfDay = cal.getTime();

            Date now = new Date();
            // Compares against the local clock in the default time zone, and after is strict, so
            // the exact instant of midnight still counts as valid.
            return now.after(expEndOfDay);
        } catch (Exception e) {
            return true;
        }
    }

    private static PublicKey loadPublicKeyFromB64(String b64) throws Exception {
        byte[] der = Base64.getDecoder().decode(b64);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    private static boolean verifySignature(PublicKey pub, String payload, String signatureB64) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(pub);
        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        // Uses the basic Base64 decoder, so whitespace or URL-safe characters throw, and
        // isLicensed turns that into false.
        byte[] sigBytes = Base64.getDecoder().decode(signatureB64);
        return sig.verify(sigBytes);
    }

    private static String readAll(File f) throws IOException {
        if (!f.exists() || !f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
            // The whole file is buffered in memory and decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
