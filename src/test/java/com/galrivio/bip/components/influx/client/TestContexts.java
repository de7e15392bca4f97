package com.galrivio.bip.components.influx.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import standin.InfluxDb2StandIn;

/** Spring contexts over the library's package, as a host creates them, and the key pair that RSADecryptor reads. */
final class TestContexts {

  static final String TOKEN = "stand-in-token";
  private static final KeyPair KEYS = keys();

  private TestContexts() {
  }

  static InfluxDb2StandIn standIn() throws Exception {
    return new InfluxDb2StandIn(0, "ExampleOrg", "events", TOKEN, 30);
  }

  /** Settings as key=value; with a stand-in, the settings that point the library at it come first. */
  static AnnotationConfigApplicationContext context(InfluxDb2StandIn standIn, String... settings) throws Exception {
    Map<String, Object> properties = new HashMap<>();
    if (standIn != null) {
      properties.put("influxdb.port", String.valueOf(standIn.port()));
      properties.put("influxdb.token", encrypt(TOKEN));
      properties.put("influxdb.enabled", "true");
      properties.put("influxdb.flush.interval", "100");
    }
    for (String setting : settings) {
      properties.put(setting.split("=", 2)[0], setting.split("=", 2)[1]);
    }
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
    context.scan("com.galrivio.bip.components.influx.client");
    context.refresh();
    return context;
  }

  static String encrypt(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static KeyPair keys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keys = generator.generateKeyPair();
      Path pem = Files.createTempFile("private", ".pem");
      Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n"
              + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
      System.setProperty("rsa.private.key.path", pem.toString());
      return keys;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
