package helper;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts card fields with the gateway's RSA public key (X.509, Base64, with or without PEM
 * lines) using PKCS#1 v1.5 padding, so that only the gateway can read them.
 */
public class RsaHelper {

    public static PublicKey loadPublicKey(String publicKeyText) throws GeneralSecurityException, IOException {
        String keyBase64 = publicKeyText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] keyBytes;
        try {
            keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("The public key is not Base64", e);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public byte[] RSAEncrypt(String plainText, PublicKey publicKey) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    }
}
