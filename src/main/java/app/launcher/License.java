/*
 * getState combines a trial clock kept in the "aura_license" preferences with a verdict on the
 * stored code. isLicensed caches that verdict per code string, so the curve math reruns only when
 * the code changes. isValidCode base32-decodes the code into r and s, hashes the formatted
 * deviceId, and tries each key pair through verifySignature, which is built on multiplyPoint and
 * addPoints. activate passes the normalised code to TaskRunner on a new thread, and httpCall is a
 * blocking HTTP helper that returns the response body or null.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

// Лицензия: пробная неделя от первой установки либо код "K1...",
// подписанный ECDSA secp256r1 по отпечатку устройства.
public abstract class License {

    // secp256r1
    public static final BigInteger N =
            new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    /**
     * Field prime for the coordinate arithmetic in addPoints. N above is the group order used to
     * reduce signature values.
     */
    public static final BigInteger P =
            new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    /**
     * Base point G as {x, y}, multiplied by u1 in verifySignature.
     */
    public static final BigInteger[] G = {
        new BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16),
        new BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16),
    };

    /**
     * Milliseconds in one day, used for the trial window and the days-left rounding.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // пробный период, дней от первой установки
    private static final int TRIAL_DAYS = 7;

    public static volatile String statusMessage;
    public static volatile long statusTime;

    // проверка кода в фоновом потоке, результат приходит в callback
    public static void activate(LicenseCallback callback, Context c, String code) {
        // A null code is treated as empty. The code is trimmed and upper-cased before the worker
        // thread starts.
        String normalized = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        new Thread(new TaskRunner(callback, c, normalized), "aura-license").start();
    }

    // ------- состояние -------
    // state 0=пробный, 1=разблокирован кодом, 2=время вышло (блок)

    public static int getState(Context c) {
        if (isLicensed(c)) return 1;
        // Example: with no valid code, exactly 7 days elapsed gives state 2, while 6 days 23 hours
        // gives 0.
        return (System.currentTimeMillis() - getStartTime(c))
                < TRIAL_DAYS * DAY ? 0 : 2;
    }

    public static boolean isAllowed(Context c) { return getState(c) != 2; }

    public static boolean isLicensed(Context c) {
        // результат проверки сохранённого кода кэшируется, чтобы не
        // повторять проверку ECDSA при каждом вызове
        String code = prefs(c).getString("code", "");
        // Fast path without locking: the cached verdict is reused when the stored code is the one
        // last checked, including an empty code.
        String cc = cachedCode;
        if (cc != null && cc.equals(code)) return cachedValid;
        // Checked again under the class lock, so concurrent callers verify a new code only once.
        synchronized (License.class) {
            if (cachedCode != null && cachedCode.equals(code)) return cachedValid;
            boolean ok = !code.isEmpty() && (!code.startsWith("K1") || isValidCode(c, code));
            cachedCode = code;
            cachedValid = ok;
            return ok;
        }
    }

    /**
     * The last stored code that was checked, and its verdict. Both are unset until the first
     * isLicensed call.
     */
    public static volatile String cachedCode;
    public static volatile boolean cachedValid;

    // отпечаток устройства для привязки кода: "XXXXX-XXXXX" (10 hex)
    public static String deviceId(Context c) {
        try {
            // A null android_id is hashed as an empty string, so a fingerprint is still produced.
            String and = Settings.Secure.getString(c.getContentResolver(), "android_id");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(("aura-tv|" + (and == null ? "" : and)).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 5 digest bytes are kept, giving 10 uppercase hex digits.
            for (int i = 0; i < 5; i++) sb.append(String.format("%02X", d[i]));
            String s = sb.toString();
            // Example: digits ABCDE01234 become "ABCDE-01234".
            return s.substring(0, 5) + "-" + s.substring(5, 10);
        } catch (Exception e) { return "00000-00000"; }
    }

    // сохраняет код в системные настройки, если есть право WRITE_SECURE_SETTINGS
    public static void saveCodeToSettings(Context c, String code) {
        if (code != null && !code.isEmpty()) {
            try {
                // 0 is PackageManager.PERMISSION_GRANTED. Without the grant nothing is written,
                // and a RuntimeException from the write is ignored.
                if (c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                    Settings.Secure.putString(c.getContentResolver(), "aura_license_code", code);
                }
            } catch (RuntimeException e) { }
        }
    }

    // открытые ключи проверки: код верен, если подпись сошлась хоть с одним
    private static final String[][] VENDORS = {
        {"3da568b193a8bb44ec1918ef47f19e103439274b2271a55eb93cb3c1511bf51d",
         "bb2c21cd6ce23803fb347ce92ed4e9401d3380042e7e3b71c0e326d6e1ee5e04"},
        {"5366b88d8afa65550e7183f58bea00f241531e5787aa767851a8e7ece90f1285",
         "c93bf9d60cd094a6079e5c707cd00e5607bbe1cdd8ca6f03482fe676a36ca587"},
    };

    // код "K1" + base32 от 64 байт подписи (r, s) над SHA-256 отпечатка устройства
    public static boolean isValidCode(Context c, String code) {
        try {
            // Dashes are dropped so grouped codes decode, and case or surrounding spaces in the
            // typed code don't matter.
            code = code.trim().toUpperCase(Locale.ROOT).replace("-", "");
            if (!code.startsWith("K1")) return false;
            byte[] p = b32(code.substring(2));
            // Exactly 103 base32 characters after the prefix give 64 bytes (103 × 5 = 515 bits,
            // with the last 3 dropped). 102 characters give 63 bytes and 104 give 65, and both are
            // rejected.
            if (p == null || p.length != 64) return false;
            // The first 32 bytes are r and the last 32 are s, both read as unsigned big-endian
            // numbers.
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(p, 0, 32));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(p, 32, 64));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The signed message is the hash of the prefixed, formatted fingerprint, so a code
            // verifies only where deviceId gives the same value.
            BigInteger e = new BigInteger(1, md.digest(("aura-tv|" + deviceId(c)).getBytes("UTF-8")));
            for (String[] v : VENDORS) {
                if (verifySignature(e, r, s, v[0], v[1])) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    public static long getStartTime(Context c) {
        SharedPreferences p = prefs(c);
        long t = p.getLong("start", 0);
        // 0 means no start time is stored yet. The first call fixes it and saves it, so later
        // calls return the same value.
        if (t == 0) {
            long now = System.currentTimeMillis();
            long minUpd = now;
            try {
                PackageInfo p0 = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                // min keeps the start from lying in the future if firstInstallTime is ahead of the
                // clock. If the lookup fails, the start is now.
                minUpd = Math.min(now, p0.firstInstallTime);
            } catch (Exception ignored) { }
            t = minUpd;
            p.edit().putLong("start", t).apply();
        }
        return t;
    }

    public static SharedPreferences prefs(Context c) {
        // Mode 0 is Context.MODE_PRIVATE.
        return c.getSharedPreferences("aura_license", 0);
    }

    public static int daysLeft(Context c) {
        long rem = TRIAL_DAYS * DAY - (System.currentTimeMillis() - getStartTime(c));
        // Ceiling division: 4.5 days remaining gives 5, exactly 2 days gives 2, and zero or less
        // gives 0.
        return rem <= 0 ? 0 : (int) ((rem + DAY - 1) / DAY);
    }

    // ---------------- ECDSA secp256r1 ----------------

    public static boolean verifySignature(BigInteger e, BigInteger r, BigInteger s,
                                          String qx, String qy) {
        // r and s must lie in 1..N-1. Since N is prime, this also keeps s invertible mod N.
        if (r.signum() <= 0 || r.compareTo(N) >= 0) return false;
        if (s.signum() <= 0 || s.compareTo(N) >= 0) return false;
        // w = s⁻¹, u1 = e·w and u2 = r·w, all mod N, and then X = u1·G + u2·Q.
        BigInteger w = s.modInverse(N);
        BigInteger u1 = e.multiply(w).mod(N);
        BigInteger u2 = r.multiply(w).mod(N);
        BigInteger[] Q = {new BigInteger(qx, 16), new BigInteger(qy, 16)};
        BigInteger[] pt = addPoints(multiplyPoint(u1, G), multiplyPoint(u2, Q));
        // A null sum is the point at infinity, which never verifies.
        if (pt == null) return false;
        // The signature is accepted when X's x-coordinate, reduced mod N, equals r.
        return pt[0].mod(N).equals(r);
    }

    public static BigInteger[] addPoints(BigInteger[] A1, BigInteger[] B1) {
        // null stands for the point at infinity, the identity for addition.
        if (A1 == null) return B1;
        if (B1 == null) return A1;
        BigInteger lambda;
        if (A1[0].equals(B1[0])) {
            // Equal x with different y means B = -A, and doubling a point with y = 0 has a
            // vertical tangent. Both give infinity.
            if (!A1[1].equals(B1[1]) || A1[1].signum() == 0) return null;
            // Tangent slope (3x² + a) / 2y, using the curve coefficient a = -3.
            lambda = A1[0].multiply(A1[0]).multiply(BigInteger.valueOf(3))
                       .subtract(BigInteger.valueOf(3))
                       .multiply(A1[1].shiftLeft(1).modInverse(P)).mod(P);
        } else {
            // Chord slope (y2 - y1) / (x2 - x1) mod P.
            lambda = B1[1].subtract(A1[1])
                         .multiply(B1[0].subtract(A1[0]).mod(P).modInverse(P)).mod(P);
        }
        // x3 = λ² - x1 - x2 and y3 = λ(x1 - x3) - y1, each reduced into 0..P-1.
        BigInteger x3 = lambda.multiply(lambda).subtract(A1[0]).subtract(B1[0]).mod(P);
        return new BigInteger[]{x3, lambda.multiply(A1[0].subtract(x3)).subtract(A1[1]).mod(P)};
    }

    public static BigInteger[] multiplyPoint(BigInteger k, BigInteger[] Pt) {
        BigInteger[] R = null;
        // Left-to-right double-and-add. For example, k = 5 (binary 101) goes P, 2P, then 4P + P =
        // 5P. k = 0 leaves R null, the point at infinity.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            R = addPoints(R, R);
            if (k.testBit(i)) R = addPoints(R, Pt);
        }
        return R;
    }

    // ---------------------------------------------------------------

    // base32 RFC 4648 (без паддинга)
    private static byte[] b32(String s) {
        String A = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            // Only upper-case letters and the digits 2-7 are accepted. Anything else, including
            // "=" padding, returns null.
            int v = A.indexOf(s.charAt(i));
            if (v < 0) return null;
            buf = (buf << 5) | v;
            bits += 5;
            // Each time 8 or more bits are buffered, the top byte is written and only the leftover
            // bits are kept. Trailing bits fewer than 8 are dropped.
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xff);
                buf &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    // POST JSON-тела (GET, если body == null), возвращает тело ответа (даже при 4xx) или null
    public static String httpCall(String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout 6 s and read timeout 8 s bound how long the calling thread can
            // block.
            con.setConnectTimeout(6000);
            con.setReadTimeout(8000);
            if (body != null) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            // For status 400 and above the error stream is read, so the server's error body is
            // returned. A null error stream gives null.
            InputStream is = con.getResponseCode() >= 400
                    ? con.getErrorStream() : con.getInputStream();
            if (is == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] tmp = new byte[2048];
            int n;
            while ((n = is.read(tmp)) > 0 && bo.size() < 20000) bo.write(tmp, 0, n);
            is.close();
            return bo.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

}
