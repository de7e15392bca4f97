package com.galrivio.bip.components.influx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MqttPublishTest {

  private static final String PASSWORD = "broker-password";
  private static final Server BROKER = new Server();
  private static int tcpPort;
  private static int sslPort;
  private static Path keystore;

  @BeforeAll
  static void start() throws Exception {
    keystore = Files.createTempDirectory("broker").resolve("keystore.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keystore.toString(),
            "-storepass", "keystore-pass").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // the broker lets in only the default user with the password that the library must decrypt
    Path passwords = keystore.resolveSibling("passwords");
    Files.writeString(passwords, "admin:" + HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8))));
    tcpPort = freePort();
    sslPort = freePort();
    Properties settings = new Properties();
    settings.put("host", "127.0.0.1");
    settings.put("port", String.valueOf(tcpPort));
    settings.put("ssl_port", String.valueOf(sslPort));
    settings.put("jks_path", keystore.toString());
    settings.put("key_store_type", "pkcs12");
    settings.put("key_store_password", "keystore-pass");
    settings.put("key_manager_password", "keystore-pass");
    settings.put("password_file", passwords.toString());
    settings.put("allow_anonymous", "false");
    settings.put("persistence_enabled", "false");
    settings.put("telemetry_enabled", "false");
    BROKER.startServer(settings);
  }

  @AfterAll
  static void stop() {
    BROKER.stopServer();
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Each message that arrives, as "topic qos payload". */
  private static BlockingQueue<String> subscribe(String clientId) throws Exception {
    BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
    MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + tcpPort, clientId, new MemoryPersistence());
    MqttConnectOptions options = new MqttConnectOptions();
    options.setUserName("admin");
    options.setPassword(PASSWORD.toCharArray());
    subscriber.connect(options);
    subscriber.subscribe("influxtopic/#", 2, (topic, message) -> arrived.add(
            topic + " " + message.getQos() + " " + new String(message.getPayload())));
    return arrived;
  }

  private static AnnotationConfigApplicationContext context(String... settings) throws Exception {
    List<String> all = new ArrayList<>(List.of("influxdb.enabled=true", "influxdb.use.mqtt.broker=true",
            "influxdb.mqtt.reconnect=false", "influxdb.mqtt.server.password=" + TestContexts.encrypt(PASSWORD)));
    all.addAll(List.of(settings));
    return TestContexts.context(null, all.toArray(String[]::new));
  }

  private static Point point(String measurement, long time) {
    return Point.measurement(measurement).addField("value", time).time(time, WritePrecision.S);
  }

  @Test
  void publishesLineProtocolOverTcpWithTheQosAndRetainFlagOfTheSettings() throws Exception {
    BlockingQueue<String> live = subscribe("live");
    try (AnnotationConfigApplicationContext context = context("influxdb.mqtt.port=" + tcpPort,
            "influxdb.mqtt.qos=2", "influxdb.mqtt.retain=true")) {
      InfluxDBClientService service = context.getBean(InfluxDBClientService.class);
      service.publishInfluxData(point("single", 1));
      service.publishInfluxData(List.of(point("listed", 2), point("listed", 3)), "named");
    }
    assertEquals("influxtopic/events 2 single value=1i 1", live.poll(5, TimeUnit.SECONDS));
    assertEquals("influxtopic/named 2 listed value=2i 2", live.poll(5, TimeUnit.SECONDS));
    assertEquals("influxtopic/named 2 listed value=3i 3", live.poll(5, TimeUnit.SECONDS));

    // the broker keeps the last message of each topic for a subscriber that comes later
    BlockingQueue<String> late = subscribe("late");
    assertEquals(Set.of("influxtopic/events 2 single value=1i 1", "influxtopic/named 2 listed value=3i 3"),
            Set.of(late.poll(5, TimeUnit.SECONDS), late.poll(5, TimeUnit.SECONDS)));
  }

  @Test
  void publishesOverSslWithTheKeystoreOfTheSettings() throws Exception {
    BlockingQueue<String> live = subscribe("secure");
    try (AnnotationConfigApplicationContext context = context("influxdb.mqtt.tls.enabled=true",
            "influxdb.mqtt.sequre.port=" + sslPort, "influxdb.mqtt.port=1", "influxdb.keystore.path=" + keystore,
            "influxdb.keystore.pass=keystore-pass", "influxdb.mqtt.retain=false")) {
      context.getBean(InfluxDBClientService.class).publishInfluxData(point("secure", 4), "tls");
    }
    assertEquals("influxtopic/tls 1 secure value=4i 4", live.poll(5, TimeUnit.SECONDS));
  }
}
