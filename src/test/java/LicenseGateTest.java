/*
 * Tests LicenseGate against a license file at the path held in its private static LICENSE_FILE
 * field, which each test reads by reflection and deletes first so it starts with no license.
 * Helpers write license text as UTF-8 and call private static methods by name. Tests cover folder
 * creation, refusal of missing, malformed or unverifiable files, the error message, and the
 * expiry, field and parsing rules.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs with user.home under target/ (see pom.xml); no key is made and nothing is signed.
class LicenseGateTest {
    /**
     * Well-formed Base64 of 256 bytes, so the signature line decodes, but the tests expect it to
     * fail verification.
     */
    private static final String WRONG_SIGNATURE = Base64.getEncoder().encodeToString(new byte[256]);

    private File licenseFile;

    @BeforeEach
    void removeLicenseFile() throws Exception {
        Field f = LicenseGate.class.getDeclaredField("LICENSE_FILE");
        f.setAccessible(true);
        licenseFile = (File) f.get(null);
        // Without this delete, a file written by an earlier test would change the next test's
        // result.
        Files.deleteIfExists(licenseFile.toPath());
    }

    private void writeLicense(String content) throws Exception {
        // Writing fails unless the parent folder exists, so it is created first.
        LicenseGate.ensureLicenseFolderExists();
        Files.write(licenseFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = LicenseGate.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // The receiver is null because the methods are static; an exception they throw arrives
        // wrapped in InvocationTargetException.
        return m.invoke(null, args);
    }

    @Test
    void ensureLicenseFolderExistsCreatesFolderUnderHome() throws Exception {
        File dir = licenseFile.getParentFile();
        // This delete only succeeds on an empty folder.
        Files.deleteIfExists(dir.toPath());
        LicenseGate.ensureLicenseFolderExists();
        assertTrue(dir.isDirectory());
        assertTrue(dir.getPath().startsWith(System.getProperty("user.home")));
    }

    @Test
    void isLicensedRefusesSignatureThatDoesNotVerify() throws Exception {
        writeLicense("payload=expires=never;user=test\nsignature=" + WRONG_SIGNATURE + "\n");
        assertFalse(LicenseGate.isLicensed());
    }

    @Test
    void isLicensedRefusesMissingOrMalformedFile() throws Exception {
        assertFalse(LicenseGate.isLicensed(), "no file");
        writeLicense("payload=expires=never;user=test\n");
        assertFalse(LicenseGate.isLicensed(), "no signature line");
        writeLicense("payload=expires=never;user=test\nsignature=!!!not*base64*at*all!!!\n");
        assertFalse(LicenseGate.isLicensed(), "signature not Base64");
    }

    @Test
    void requireLicenseOrShowMessageNamesLicenseFile() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes the message reach the buffer before it is read below.
        System.setErr(new PrintStream(buf, true));
        try {
            assertFalse(LicenseGate.requireLicenseOrShowMessage());
        } finally {
            // Restored in finally so later tests still print to the real stream, even when the
            // assertion fails.
            System.setErr(err);
        }
        assertTrue(buf.toString().contains(licenseFile.getAbsolutePath()));
    }

    @Test
    void signedDataRules() throws Exception {
        Class<?>[] one = {String.class};
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Today counts as not yet expired, and an out-of-range month such as 13 counts as expired.
        assertEquals(true, call("isExpired", one, "2000-01-01"));
        assertEquals(false, call("isExpired", one, today));
        assertEquals(true, call("isExpired", one, "2999-13-01"));

        Class<?>[] two = {String.class, String.class};
        // The key matches regardless of case and the first match wins, so EXPIRES=never beats the
        // later expires=2000-01-01.
        assertEquals("never", call("extractField", two, "user=a;EXPIRES=never;expires=2000-01-01", "expires"));

        String sig = "signature=" + WRONG_SIGNATURE;
        // CRLF line endings are accepted, while payload x, which has no expires field, yields
        // null.
        assertNotNull(call("parseLicense", one, "payload=expires=never\r\n" + sig));
        assertNull(call("parseLicense", one, "payload=x\n" + sig));
    }
}
