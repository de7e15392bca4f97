package com.galrivio.ap.decryptor.rsa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts settings (tokens, passwords) that were encrypted with the RSA public key,
 * using the PKCS#8 PEM private key named by the system property {@code rsa.private.key.path}.
 */
public class RSADecryptor {

  private static final Logger LOG = LoggerFactory.getLogger(RSADecryptor.class);
  private static final String PRIVATE_KEY_PATH_PROPERTY = "rsa.private.key.path";
  private static final String DEFAULT_PRIVATE_KEY_PATH = "lda-properties/private.pem";

  /**
   * @param value Base64 of the RSA ciphertext (PKCS#1 v1.5 padding)
   * @param failOnError true to throw when the value cannot be decrypted, false to return it as it stands
   * @return the decrypted UTF-8 text
   */
  public String rsaDecrypt(String value, boolean failOnError) {
    try {
      String pem = Files.readString(Path.of(System.getProperty(PRIVATE_KEY_PATH_PROPERTY, DEFAULT_PRIVATE_KEY_PATH)));
      byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
      PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), StandardCharsets.UTF_8);
    } catch (Exception e) {
      if (failOnError) {
        throw new IllegalStateException("Unable to decrypt value", e);
      }
      LOG.warn("Unable to decrypt value, using it as it stands: {}", e.toString());
      return value;
    }
  }
}
