// Stand-in for the PIN-encryption client library, which no registry serves: this project's own
// small replacement. publicKey is the Base64 X.509 form of an RSA public key; the result is the
// Base64 of RSA/ECB/PKCS1Padding over the UTF-8 of randomNumber + ":" + pin, which the stand-in
// web service decrypts to check both.
package com.sunnic.e2ee.client;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class SncE2EEClient {

    public String encryptPIN1(String publicKey, String randomNumber, String pin) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] sealed = cipher.doFinal((randomNumber + ":" + pin).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sealed);
    }
}
