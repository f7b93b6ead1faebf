/*
 * Encrypts and decrypts strings in two ways. The hybrid scheme makes a fresh AES key on each call,
 * encrypts the UTF-8 text with it and encrypts the key itself with an RSA key. The symmetric
 * scheme uses one AES key read from a string resource. All binary results travel as Base64 without
 * line breaks. encryptToJson packs the hybrid pair into a JSON object under "key" and "value", and
 * decryptHybrid takes those two fields apart in reverse order.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.util.Base64;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncryptUtils {

    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        //AES密钥
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        //AES秘钥规则为128，192或256位。如果需要更安全的秘钥则初始化的时候更改size
        kg.init(128);
        // Returns a new random key on every call; 128 bits is 16 encoded bytes.
        return kg.generateKey();
    }

    private static String[] encryptWithHybrid(Key pubKey, String jsonStr) throws Exception {
        // Null or empty input returns null instead of an array.
        if (jsonStr == null || jsonStr.length() == 0)
            return null;
        String[] strs = new String[2];
        //AES密钥
        SecretKey aesKey = generateAesKey();
        //公钥加密后的AES密钥
        byte[] encryptAesKey = rsaEncrypt(pubKey, aesKey.getEncoded());
        // strs[0] holds the RSA-encrypted raw AES key bytes; strs[1] below holds the payload
        // encrypted with that same key, so the two must always travel together.
        strs[0] = EncryptUtils.base64Encode(encryptAesKey);
        Logger.debug("MbkEncryptUtils", "key值为：" + strs[0]);

        //AES加密后的json字符串
        byte[] encryptData = aesEncrypt(aesKey, jsonStr.getBytes("UTF-8"));
        strs[1] = EncryptUtils.base64Encode(encryptData);

        return strs;
    }

    public static String encryptToJson(Key pubKey, String jsonStr) throws Exception {
        String[] strs = encryptWithHybrid(pubKey, jsonStr);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key",strs[0]);
        jsonObject.put("value",strs[1]);
        return jsonObject.toString();
    }

    /**
     * Order matters: the AES key has to be recovered with the private key before the value can be
     * decrypted, and key and value must come from the same encryptWithHybrid call because each
     * call uses a different AES key.
     */
    public static String decryptHybrid(Key privKey, String key, String value) throws Exception {
        byte[] privEncryptAesKey = EncryptUtils.base64Decode(key);
        //私钥解密后的AES密钥
        byte[] aesKey = rsaDecrypt(privKey, privEncryptAesKey);
        SecretKey secretKey = toAesKey(aesKey);
        //得到解密后的jsonStr
        byte[] data = aesDecrypt(secretKey, EncryptUtils.base64Decode(value));
        return new String(data, "UTF-8");
    }

    private static byte[] rsaEncrypt(Key publicKey, byte[] data) throws Exception {
        if (data == null || data.length == 0)
            return null;
        // PKCS#1 v1.5 padding limits the input to the modulus size minus 11 bytes, which a 16-byte
        // AES key fits well within.
        String padding = "RSA/None/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(padding);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    private static byte[] rsaDecrypt(Key privateKey, byte[] encrypted) throws Exception {
        if (encrypted == null || encrypted.length == 0)
            return null;
        String padding = "RSA/None/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(padding);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encrypted);
    }

    private static byte[] aesEncrypt(SecretKey secretKey, byte[] src) throws Exception {
        if (src == null || src.length == 0)
            return null;
        // Plain "AES" leaves mode and padding to the provider's defaults, so the encrypting and
        // decrypting sides must resolve it the same way.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(src);
    }

    private static byte[] aesDecrypt(SecretKey secretKey, byte[] encrypted)
            throws Exception {
        if (encrypted == null || encrypted.length == 0)
            return null;
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(encrypted);
    }

    private static SecretKey toAesKey(byte[] key) {
        if (key == null || key.length == 0)
            return null;
        // Wraps the raw bytes without checking their length; the cipher rejects any length other
        // than 16, 24 or 32 bytes when it is initialised.
        return new SecretKeySpec(key, "AES");
    }

    private static PublicKey toRsaPublicKey(byte[] encodedKey) throws Exception {
        // Expects the DER-encoded X.509 SubjectPublicKeyInfo form of the key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    public static PublicKey getPublicKey() throws Exception {
        // Reads the resource through MeiApp.appContext, so no caller Context is needed, but that
        // field must already be set.
        String publicString = MeiApp.appContext.getString(R.string.server_rsa_public_key);
        return toRsaPublicKey(base64Decode(publicString));
    }

    public static byte[] base64Decode(String str) {
        if (str == null || str.length() == 0) return null;
        return Base64.decode(str, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] data) {
        if (data == null || data.length == 0) return null;
        // NO_WRAP keeps the output on one line with no trailing newline, so values can go into
        // JSON unchanged.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    //使用配置AES密钥加密数据
    public static String encryptWithConfigKey(Context context, String jsonStr) {
        // The key is re-read and decoded on every call; any failure while encrypting is printed
        // and becomes a null return.
        SecretKey secretKey = EncryptUtils.toAesKey(EncryptUtils.base64Decode(context.getString(R.string.common_aes_key)));
        try {
            byte[] data = EncryptUtils.aesEncrypt(secretKey, jsonStr.getBytes("UTF-8"));
            return EncryptUtils.base64Encode(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //使用配置AES密钥解密数据
    public static String decryptWithConfigKey(Context context, String value) {
        SecretKey secretKey = EncryptUtils.toAesKey(EncryptUtils.base64Decode(context.getString(R.string.common_aes_key)));
        try {
            // A value not produced with this configured key normally fails the padding check; that
            // exception is caught and null is returned.
            byte[] data = EncryptUtils.aesDecrypt(secretKey, EncryptUtils.base64Decode(value));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



}
