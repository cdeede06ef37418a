/*
 * Verifies card keys against a remote verification service, talks JSON to an account API, and
 * keeps a device configuration encrypted on disk. verifyCard checks its inputs first.
 * postVerifyRequest RSA-encrypts and signs the form fields, posts them, decrypts the reply, and
 * ties it to the request through a random nonce and a time window. parseVerifyResponse then
 * recomputes two MD5 digests and builds a ValidationResult. For the device configuration, an
 * import file is checked by parseDeviceConfig, encrypted under an Android Keystore AES key by
 * saveDeviceConfig, and read back by loadDeviceConfig. Every member is static, and the only fields
 * are constants.
 */
package com.renralor.profile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.example.selfvpn.T3Security;

public abstract class CardVerifier {
    private static final int HTTP_TIMEOUT_MS = 8_000;
    private static final int HTTP_READ_TIMEOUT_MS = 12_000;
    /**
     * Size cap, in bytes, on the verification reply read in postVerifyRequest.
     */
    private static final int HTTP_RESPONSE_LIMIT = 128 * 1024;
    /**
     * Largest allowed gap, in seconds, between device time and the time the server reports; both
     * postVerifyRequest and parseVerifyResponse check it.
     */
    private static final long PAYLOAD_SKEW_SECONDS = 30;
    /**
     * Upper bound on a parsed expiry, in epoch seconds; a larger value makes parseVerifyResponse
     * throw.
     */
    private static final long MAX_TIMESTAMP_SECONDS = 32503680000L;

    /**
     * Returns the parsed JSON body for a 2xx status. It throws CodedIOException with the HTTP
     * status when the body is not JSON or the status is outside 2xx. The base URL comes from the
     * kk.account.url system property or its built-in fallback, and path must be non-null.
     */
    public static JSONObject sendRequest(
            final String method,
            final String path,
            final String sessionToken,
            final JSONObject body) throws IOException {
        // Only paths under /api/ without ".." are accepted, so the appended path cannot step
        // outside the API prefix.
        if (!path.startsWith("/api/") || path.contains("..")) throw new IOException("接口地址无效");
        final HttpsURLConnection connection =
                (HttpsURLConnection) new URL(System.getProperty("kk.account.url", "https://203.0.113.1") + path).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed. A 3xx status therefore reaches the status check below and
        // ends in CodedIOException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The Authorization header is sent only for a non-empty token.
        if (sessionToken != null && !sessionToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        }
        try {
            if (body != null) {
                final byte[] requestBytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count; each CJK character
                // adds three bytes.
                connection.setFixedLengthStreamingMode(requestBytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(requestBytes);
                }
            }
            final int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which can be null. The
            // text then stays empty, the JSON parse fails, and the generic coded error is thrown.
            final InputStream input =
                    status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseText = "";
            if (input != null) {
                try (InputStream stream = input) {
                    responseText = new String(
                            TunnelService.readBounded(stream, 512 * 1024),
                            "UTF-8");
                }
            }
            final JSONObject response;
            try {
                response = new JSONObject(responseText);
            } catch (final Exception e) {
                throw new CodedIOException("账号服务响应异常，请稍后重试", status);
            }
            if (status < 200 || status >= 300) {
                // The server's "error" text is shown only when it is at most 160 characters;
                // anything longer becomes the fixed fallback message.
                final String message = response.optString("error", "账号服务暂时不可用，请稍后重试");
                throw new CodedIOException(
                        message.length() <= 160 ? message : "账号服务暂时不可用，请稍后重试",
                        status);
            }
            return response;
        } finally {
            // Runs on success and on every thrown path, so the connection is released each time.
            connection.disconnect();
        }
    }
    
    /**
     * Normalizes "code", which may arrive as an int, a long or a string. Only 200 and 201 are
     * recognized; anything else gives -1. For example, "201" gives 201, while a missing key or the
     * double 200.0 gives -1.
     */
    public static int resultCode(final JSONObject response) {
        final Object raw = response.opt("code");
        if (Integer.valueOf(200).equals(raw) || Long.valueOf(200L).equals(raw)
                || "200".equals(raw)) {
            return 200;
        }
        if (Integer.valueOf(201).equals(raw) || Long.valueOf(201L).equals(raw)
                || "201".equals(raw)) {
            return 201;
        }
        return -1;
    }

    /**
     * Builds a failed result with an empty token, zeroed numbers and code -1. The networkError
     * flag separates transport trouble from rejected input.
     */
    public static ValidationResult failure(final String message, final boolean networkError) {
        return new ValidationResult(
                false,
                networkError,
                false,
                message,
                "",
                0,
                "",
                0,
                0,
                -1);
    }

    /**
     * Only code 200 counts as success, passing the session token and the server "time" through.
     * Every other code, including 201, goes to errorResult.
     */
    public static ValidationResult cardResult(
            final JSONObject data,
            final String sessionToken,
            final String card) {
        final int serverCode = resultCode(data);
        if (serverCode != 200) return errorResult(card, data);
        return new ValidationResult(
                true,
                false,
                false,
                "卡密已验证",
                sessionToken,
                0,
                "",
                0,
                data.optLong("time", 0),
                200);
    }

    /**
     * Builds a failed result from the server "msg" and keeps the server code, for example 201 or
     * -1.
     */
    public static ValidationResult errorResult(final String card, final JSONObject data) {
        String message = data.optString("msg", "卡密验证未通过");
        // Auth state is tested on the raw message, before masking, against two exact server texts
        // for an expired or missing login.
        final boolean authInvalid =
                message.equals("登录状态已过期") || message.equals("登录状态不存在");
        if (card != null && !card.isEmpty()) {
            // Every occurrence of the card key is masked so the message never echoes it.
            message = message.replace(card, "[卡密]");
        }
        // Empty, over-long or multi-line messages are replaced with a fixed fallback.
        if (message.isEmpty() || message.length() > 160 || message.indexOf('\n') >= 0) {
            message = "KK卡密验证未通过";
        }
        return new ValidationResult(
                false,
                false,
                authInvalid,
                message,
                "",
                0,
                "",
                0,
                data.optLong("time", 0),
                resultCode(data));
    }
    /**
     * Chunked RSA with PKCS#1 v1.5 padding. The block size is the modulus bit length rounded up to
     * bytes, so a 2048-bit key gives 256. Encryption takes at most 245 bytes per chunk, allowing
     * for 11 bytes of padding. For example, 300 input bytes split into 245 and 55 and produce 512
     * output bytes.
     */
    public static byte[] rsaCrypt(
            final byte[] input,
            final RSAPublicKey key,
            final boolean encrypt) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        final int keyBytes = (key.getModulus().bitLength() + 7) / 8;
        final int maximum = encrypt ? keyBytes - 11 : keyBytes;
        // Ciphertext must be whole blocks. With a 256-byte block, 512 bytes passes, while 0 or 300
        // bytes throws before any cipher work.
        if (!encrypt && (input.length == 0 || input.length % keyBytes != 0)) {
            throw new IOException("t3_rsa_size");
        }
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Empty input skips the loop, so encrypting nothing returns an empty array.
        for (int offset = 0; offset < input.length; offset += maximum) {
            output.write(cipher.doFinal(
                    input,
                    offset,
                    Math.min(maximum, input.length - offset)));
        }
        return output.toByteArray();
    }
    
    /**
     * Rejects null, empty, or longer than 256 characters, and rejects surrounding characters that
     * trim would remove. Each character is also checked: a control character, whitespace or a
     * surrogate fails, so "AB CD" and any emoji are refused.
     */
    public static boolean isValidCard(final String value) {
        if (value == null || value.isEmpty() || value.length() > 256 || !value.equals(value.trim())) {
            return false;
        }
        for (int index = 0; index < value.length(); index += 1) {
            final char character = value.charAt(index);
            if (Character.isISOControl(character) || Character.isWhitespace(character)
                    || Character.isSurrogate(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the AES-GCM key under a fixed alias on the first call and returns that same key
     * afterwards. The key is limited to encrypt and decrypt with no padding. load(null) must run
     * before the AndroidKeyStore can be queried.
     */
    public static SecretKey getDeviceKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Reusing an existing alias keeps device.enc files written earlier decryptable.
        if (!keyStore.containsAlias("selfvpn-device-v1")) {
            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                            "selfvpn-device-v1",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("selfvpn-device-v1", null);
    }

    /**
     * Any pending import file is consumed first by re-encrypting it through saveDeviceConfig. Then
     * device.enc is decrypted and re-checked through parseDeviceConfig. Returns null when no
     * encrypted file exists. A GCM tag mismatch throws a BadPaddingException subtype.
     */
    public static JSONObject loadDeviceConfig(final Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        final File imported = new File(
                context.getFilesDir(),
                "device-import.json");
        if (imported.exists()) {
            try (InputStream inputStream = new FileInputStream(imported)) {
                saveDeviceConfig(
                        context,
                        TunnelService.readBounded(inputStream, 4096));
            } finally {
                // The import is deleted in finally, so an invalid import is dropped even as its
                // exception propagates.
                imported.delete();
            }
        }
        final File encrypted = new File(context.getFilesDir(), "device.enc");
        if (!encrypted.exists()) return null;
        final byte[] bytes;
        final AtomicFile atomicFile = new AtomicFile(encrypted);
        try (InputStream input = atomicFile.openRead()) {
            bytes = TunnelService.readBounded(input, 8192);
        }
        // The layout is a 12-byte IV followed by ciphertext with a 16-byte tag. The 29-byte
        // minimum is 12 + 16 plus at least one plaintext byte.
        if (bytes.length < 12 + 17) throw new IOException("设备配置损坏");
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                getDeviceKey(),
                new GCMParameterSpec(128, bytes, 0, 12));
        return parseDeviceConfig(cipher.doFinal(bytes, 12, bytes.length - 12));
    }
    
    /**
     * device_id must be exactly 32 lowercase hex characters and device_token exactly 64, so
     * uppercase hex fails. getString throws JSONException for a missing or null key.
     */
    public static JSONObject parseDeviceConfig(final byte[] value) throws IOException, JSONException {
        final JSONObject config = new JSONObject(new String(value, "UTF-8"));
        if (!config.getString("device_id").matches("[0-9a-f]{32}")
                || !config.getString("device_token").matches("[0-9a-f]{64}")) {
            throw new IOException("设备配置无效");
        }
        final String server = config.getString("server");
        final String name = config.getString("name");
        // Only known server/name pairs are accepted; the stored config always points at the primary endpoint.
        final boolean allowed =
                ("203.0.113.10:443".equals(server) && "203.0.113.10".equals(name))
                        || ("203.0.113.10:4433".equals(server) && "203.0.113.10".equals(name))
                        || ("203.0.113.58:4433".equals(server) && "203.0.113.58".equals(name));
        if (!allowed) {
            throw new IOException("服务器配置不匹配");
        }
        config.put("server", "203.0.113.10:443");
        config.put("name", "203.0.113.10");
        return config;
    }
    
    /**
     * The value is validated and rewritten before encryption, so only an accepted config is
     * stored. Initializing without an IV lets the keystore pick a random one. getIV then writes it
     * ahead of the ciphertext, in the layout loadDeviceConfig reads.
     */
    public static void saveDeviceConfig(final Context context, final byte[] value) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        final JSONObject config = parseDeviceConfig(value);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getDeviceKey());
        final byte[] encrypted = cipher.doFinal(config.toString().getBytes("UTF-8"));
        final AtomicFile atomicFile = new AtomicFile(
                new File(context.getFilesDir(), "device.enc"));
        final FileOutputStream output = atomicFile.startWrite();
        try {
            output.write(cipher.getIV());
            output.write(encrypted);
            // finishWrite commits the new file, while failWrite on any error discards it and keeps
            // the previous device.enc in place.
            atomicFile.finishWrite(output);
        } catch (final Exception e) {
            atomicFile.failWrite(output);
            throw e;
        }
    }

    /**
     * The card key and a 16-hex-digit identifier are checked locally before any network call. Any
     * exception or LinkageError afterwards becomes a failure flagged as network trouble, including
     * parse and expiry errors.
     */
    public static ValidationResult verifyCard(final String card, final String imei) {
        if (!isValidCard(card)) {
            return failure("请输入有效的KK卡密", false);
        }
        if (imei == null || !imei.matches("[a-fA-F0-9]{16}")) {
            return failure("无法读取设备标识，请重启应用", false);
        }
        try {
            final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            // Insertion order matters: it fixes the field order of the signature string and the
            // form body, and postVerifyRequest appends t and safe_code after these two.
            fields.put("kami", card);
            fields.put("imei", imei);
            final Account account =
                    postVerifyRequest(0, fields);
            return parseVerifyResponse(
                    account.data,
                    account.payload,
                    T3Security.value(4),
                    System.currentTimeMillis() / 1000,
                    card);
        } catch (final Exception | LinkageError e) {
            return failure("无法完成卡密验证，请检查网络或稍后重试", true);
        }
    }
    
    /**
     * toHex gives uppercase, so the digest is lowercased; a first byte 0xAB becomes "ab".
     */
    public static String md5Hex(final String value) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("MD5")
                .digest(value.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.US);

    }
    /**
     * Runs in stages and returns at the first stage that fails. First come the code check and
     * field-format checks, then the token and statecode digests, then count-card handling and
     * expiry parsing. The payload is the signature string from postVerifyRequest.
     */
    public static ValidationResult parseVerifyResponse(
            final JSONObject data,
            final String payload,
            final String secret,
            final long nowSeconds,
            final String originalCard)
            throws IOException, NoSuchAlgorithmException, java.text.ParseException {
        final int serverCode = resultCode(data);
        if (serverCode != 200) return errorResult(originalCard, data);
        final String id = data.optString("id", "");
        final String expiry = data.optString("end_time", "");
        final String responseCard = data.optString("token", "");
        final String sign = data.optString("statecode", "");
        final long time = data.optLong("time", 0);
        // id must be a positive decimal of at most 18 digits with no leading zero. token and
        // statecode must be 32 hex characters in either case. With nowSeconds 1000, a server time
        // of 1031 fails the skew check, while 1030 passes.
        if (!id.matches("[1-9][0-9]{0,17}")
                || !responseCard.matches("[0-9a-fA-F]{32}")
                || !sign.matches("[0-9a-fA-F]{32}")
                || Math.abs(nowSeconds - time) > PAYLOAD_SKEW_SECONDS) {
            return failure("验证服务返回的登录信息无效", false);
        }
        final java.text.SimpleDateFormat compactFormat =
                new java.text.SimpleDateFormat("yyyyMMddHHmm", java.util.Locale.US);
        compactFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        // The server minute is formatted in Asia/Shanghai time, as twelve digits from year to
        // minute.
        final String compactTime = compactFormat.format(new java.util.Date(time * 1000));
        // The token must equal the MD5 of id, secret, signed request, expiry and server minute.
        final String clientDigest = md5Hex(
                id + secret + payload + expiry + compactTime);
        // Both sides are lowercased, then compared with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(
                responseCard.toLowerCase(java.util.Locale.US).getBytes(StandardCharsets.US_ASCII),
                clientDigest.toLowerCase(java.util.Locale.US)
                        .getBytes(StandardCharsets.US_ASCII))) {
            return failure("验证服务响应校验未通过", false);
        }
        // statecode must be the MD5 of the token followed by the decimal time; for time 1234 that
        // is md5Hex(token + "1234").
        final String stateDigest = md5Hex(responseCard + time);
        if (!MessageDigest.isEqual(
                sign.toLowerCase(java.util.Locale.US).getBytes(StandardCharsets.US_ASCII),
                stateDigest.toLowerCase(java.util.Locale.US)
                        .getBytes(StandardCharsets.US_ASCII))) {
            return failure("验证服务响应校验未通过", false);
        }
        final String amount = data.optString("amount", "");
        // A card counts as count-based when "amount" contains the character 次. Such a card needs
        // "available" at or above 0, and a missing value defaults to -1, which fails. Time cards
        // store 0.
        final boolean count = amount.contains("次");
        final long available = count ? data.optLong("available", -1) : 0;
        if (count && available < 0) {
            return failure("验证服务返回的剩余次数无效", false);
        }
        final long expirySeconds;
        // Permanent markers give expiry 0, meaning no expiry. For count cards, empty, "0", "--"
        // and the count-card label do the same.
        if (expiry.equals("永久") || expiry.equals("永久卡")
                || expiry.equals("永久有效")
                || (count && (expiry.isEmpty() || expiry.equals("0")
                || expiry.equals("--") || expiry.equals("次数卡")))) {
            expirySeconds = 0;
        } else if (expiry.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) {
            final java.text.SimpleDateFormat expiryFormat =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            // Non-lenient parsing makes out-of-range parts such as month 13 throw ParseException
            // instead of rolling over.
            expiryFormat.setLenient(false);
            expiryFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
            expirySeconds = expiryFormat.parse(expiry).getTime() / 1000;
            if (expirySeconds < 0
                    || expirySeconds > MAX_TIMESTAMP_SECONDS) {
                throw new IOException("t3_expiry");
            }
        } else {
            // Any other expiry text throws, and verifyCard turns that into a network-flagged
            // failure.
            throw new IOException("t3_expiry");
        }
        // Expiry is compared with server time, not device time. Expiry 500 against time 500 counts
        // as expired.
        if (expirySeconds > 0 && expirySeconds <= time) {
            return failure("卡密已到期，请更换或续费", false);
        }
        // statecode fills the slot that cardResult fills with the session token. The type is
        // "single" for count cards and "time" otherwise.
        return new ValidationResult(
                true,
                false,
                false,
                "卡密验证成功",
                sign,
                expirySeconds,
                count ? "single" : "time",
                available,
                time,
                200);
    }

    /**
     * Adds t and safe_code to the caller's map, so the map changes. Each value is RSA-encrypted
     * and hex-encoded, then signed as "s" and posted as a form to the path chosen by
     * endpointIndex. The reply is Base64 RSA blocks, decrypted with the same public key. Returns
     * the decrypted JSON together with the signature string.
     */
    public static Account postVerifyRequest(
            final int endpointIndex,
            final LinkedHashMap<String, String> fields)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        final long now = System.currentTimeMillis() / 1000;
        // A random UUID without dashes gives a 32-hex-character nonce that the reply must echo.
        final String safeCode = UUID.randomUUID().toString().replace("-", "");
        fields.put("t", Long.toString(now));
        fields.put("safe_code", safeCode);
        // The PEM markers and all whitespace are stripped so only the Base64 X.509 body gets
        // decoded.
        final String publicKeyText = T3Security.value(5)
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        final RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(
                        Base64.getDecoder().decode(publicKeyText)));
        final LinkedHashMap<String, String> encrypted = new LinkedHashMap<>();
        for (final Map.Entry<String, String> entry : fields.entrySet()) {
            encrypted.put(
                    entry.getKey(),
                    toHex(rsaCrypt(
                            entry.getValue().getBytes(StandardCharsets.UTF_8),
                            key,
                            true)));
        }
        final StringBuilder signPayload = new StringBuilder();
        for (final Map.Entry<String, String> entry : encrypted.entrySet()) {
            if (signPayload.length() > 0) signPayload.append('&');
            signPayload.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The secret is appended after every encrypted field. "s" is added only afterwards, so it
        // never covers itself.
        signPayload.append("&").append(T3Security.value(4));
        encrypted.put(
                "s",
                toHex(rsaCrypt(
                        md5Hex(signPayload.toString()).getBytes(StandardCharsets.UTF_8),
                        key,
                        true)));
        final StringBuilder formBody = new StringBuilder();
        for (final Map.Entry<String, String> entry : encrypted.entrySet()) {
            if (formBody.length() > 0) formBody.append('&');
            // The hex values pass through URL encoding unchanged.
            formBody.append(entry.getKey()).append('=').append(URLEncoder.encode(
                    entry.getValue(),
                    "UTF-8"));
        }
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://w.t3yanzheng.com/" + T3Security.value(endpointIndex)).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        final byte[] content = formBody.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(content.length);
        final String responseText;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(content);
            }
            // Any status other than 200 throws, including 3xx, because redirects are not followed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("t3_http");
            }
            try (InputStream input = connection.getInputStream()) {
                responseText = new String(
                        TunnelService.readBounded(input, HTTP_RESPONSE_LIMIT),
                        StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
        // Trimming removes surrounding whitespace before decoding. Invalid Base64 raises an
        // unchecked IllegalArgumentException, which verifyCard also catches.
        final JSONObject response = new JSONObject(new String(
                rsaCrypt(
                        Base64.getDecoder().decode(responseText.trim()),
                        key,
                        false),
                StandardCharsets.UTF_8));
        final long responseTime = response.optLong("time", 0);
        // The reply must echo this request's nonce and a time within the skew of the current
        // device clock.
        if (!safeCode.equals(response.optString("safe_code", ""))
                || Math.abs(System.currentTimeMillis() / 1000 - responseTime)
                > PAYLOAD_SKEW_SECONDS) {
            throw new IOException("t3_response_binding");
        }
        // The returned string includes the appended secret; parseVerifyResponse hashes it as the
        // payload.
        return new Account(response, signPayload.toString());
    }
    
    /**
     * Two uppercase hex digits per byte. Masking with 0xff stops sign extension, so byte -1
     * becomes "FF".
     */
    public static String toHex(final byte[] value) {
        final StringBuilder builder = new StringBuilder(value.length * 2);
        final char[] digits = "0123456789ABCDEF".toCharArray();
        for (final byte next : value) {
            builder.append(digits[(next & 0xff) >>> 4]).append(digits[next & 0x0f]);
        }
        return builder.toString();
    }
}
