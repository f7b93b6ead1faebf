/*
 * Checks the encrypted login request from end to end. A Cloud103Entity is filled in and its params
 * are read. The json param is then treated as an envelope: its key field holds an RSA-encrypted
 * AES key, and its value field holds the AES-encrypted request. The test opens both layers with
 * the private key from StubKeys and expects the function number and the filled-in fields back
 * unchanged.
 */
package com.cydeza.meicloud.protocol;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.stub.StubKeys;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An encryption-type-2 request (login 103) is readable with the private half the cloud stand-in holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AProtocolEncryptTest {
    @Test
    public void type2JsonOpensWithStandInPrivateKey() throws Exception {
        MeiApp.appContext = RuntimeEnvironment.getApplication();
        Cloud103Entity login = new Cloud103Entity();
        login.setUserid("13812345678");
        login.setPassword("e14fcd72fc01736928c70c08a0328de5");

        Map<String, String> params = login.getParams();
        // The protocol version is checked before any decryption, so a wrong mainversion fails on
        // its own and not as a padding or JSON error further down.
        assertEquals("2.2", params.get("mainversion"));
        JSONObject envelope = new JSONObject(params.get("json"));

        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(StubKeys.PRIVATE_KEY)));
        // The padding must match the one the request side used, or doFinal throws
        // BadPaddingException instead of returning the key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        // Both envelope fields are Base64. The key field decrypts to the raw AES key bytes, and
        // their length (16, 24 or 32) selects the AES key size.
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(envelope.getString("key")));
        // ECB mode takes no IV, so the decrypted key alone is enough to open the value field.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        JSONObject json = new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(envelope.getString("value"))), "UTF-8"));

        assertEquals(103, json.getInt("function"));
        assertEquals("13812345678", json.getString("userid"));
        assertEquals("e14fcd72fc01736928c70c08a0328de5", json.getString("password"));
    }
}
