/*
 * Writes InfluxDB points either over HTTP through one shared, lazily built WriteApi or as
 * line-protocol MQTT messages to a broker, chosen by the useMqttBroker setting, and also manages
 * buckets, deletes data by time range and adjusts bucket retention. Spring injects every setting,
 * then init builds the HTTP host URL and decrypts the API token once, so every client creation
 * depends on init having run. Publishing does nothing unless isInfluxEnabled or saveNorcaData is
 * true. A failed HTTP write discards the shared WriteApi and retries with exponentially growing
 * pauses up to maxRetry times. selectBucket compares a requested lookback with the retention
 * period to choose between the raw bucket and the aggregate bucket.
 */
package com.galrivio.bip.components.influx.client;

import com.influxdb.client.BucketsApi;
import com.influxdb.client.DeleteApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.InfluxDBClientOptions;
import com.influxdb.client.WriteApi;
import com.influxdb.client.WriteOptions;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.BucketRetentionRules;
import com.influxdb.client.domain.DeletePredicateRequest;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.write.Point;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * A single Spring bean, so writeApi and influxMqttClient are shared by all callers; both are built
 * on first use and reused after that.
 */
@Service
public class InfluxDBClientService {

  private static final Logger LOG = LoggerFactory.getLogger(InfluxDBClientService.class);
  private static final String HTTP_PROTOCOL = "http://";
  private static final String HTTPS_PROTOCOL = "https://";
  private static final String COLON = ":";
  /**
   * Null until the first HTTP write, and set back to null after any failed write so that the next
   * write builds a new client and WriteApi.
   */
  private WriteApi writeApi = null;
  /**
   * Built on the first publish in broker mode and reused for every later publish.
   */
  private MqttClient influxMqttClient = null;

  @Value("${influxdb.endpoint:127.0.0.1}")
  private String endpoint;

  @Value("${influxdb.enabled:false}")
  private boolean isInfluxEnabled;

  @Value("${influxdb.save.norca.data:false}")
  private boolean saveNorcaData;

  @Value("${influxdb.https.enabled:false}")
  private boolean influxdbHttpsEnabled;

  @Value("${influxdb.port:8086}")
  private String port;

  @Value("${influxdb.mqtt.endpoint:127.0.0.1}")
  private String mqttEndpoint;

  @Value("${influxdb.mqtt.port:8087}")
  private String mqttPort;

  /**
   * Used in place of mqttPort when MQTT TLS is enabled; the property key is spelled as it stands.
   */
  @Value("${influxdb.mqtt.sequre.port:8487}")
  private String mqttSecurePort;

  @Value("${influxdb.org:ExampleOrg}")
  private String org;

  @Value("${influxdb.bucket:events}")
  private String bucket;

  /**
   * Kept as text and parsed with Integer.valueOf in selectBucket, so a non-numeric value throws
   * there rather than at startup.
   */
  @Value("${influxdb.bucket.retention.days:30}")
  private String retentionDays;

  @Value("${influxdb.aggregate.bucket:events_aggregated}")
  private String aggregateBucket;

  @Value("${influxdb.token:INFLUXDB_TOKEN_PLACEHOLDER}")
  private String influxDbToken;

  @Value("${influxdb.mqtt.server.username:admin}")
  private String mqttServerUsername;

  @Value("${influxdb.mqtt.server.password:MQTT_PASSWORD_PLACEHOLDER}")
  private String mqttServerPassword;

  @Value("${influxdb.use.mqtt.broker:false}")
  private boolean useMqttBroker;

  /**
   * The QoS and retain flag are applied to every MQTT message this class sends.
   */
  @Value("${influxdb.mqtt.qos:1}")
  Integer mqttQos;

  @Value("${influxdb.mqtt.retain:true}")
  Boolean mqttRetain;

  @Value("${influxdb.mqtt.tls.enabled:false}")
  private boolean influxdbMqttTlsEnabled;

  @Value("${influxdb.keystore.path:lda-properties/keystore.p12}")
  private String influxdbKeystorePath;

  @Value("${influxdb.keystore.pass:KEYSTORE_PASSWORD_PLACEHOLDER}")
  private String influxdbKeystorePass;

  @Value("${influxdb.mqtt.reconnect:true}")
  private boolean mqttReconnect;

  /**
   * Passed to Paho as the connection timeout, which Paho reads in seconds.
   */
  @Value("${influxdb.mqtt.connect.wait:30}")
  private Integer mqttConnectWait;

  @Value("${influxdb.batch.size:1000}")
  private Integer batchSize;

  @Value("${influxdb.flush.interval:5000}")
  private Integer flushInterval;

  @Value("${influxdb.max.retries:3}")
  private Integer maxRetry;

  private String host;
  private char[] decryptedInfluxDbToken;
  /**
   * Every MQTT topic is this prefix plus the bucket name, for example "influxtopic/events".
   */
  private final String mqttTopicRoot = "influxtopic/";

  /**
   * Runs once after injection; the decrypted token is stored as a char array because
   * authenticateToken in createInfluxDBClient takes one.
   */
  @PostConstruct
  public void init() {
    String protocol = influxdbHttpsEnabled ? HTTPS_PROTOCOL : HTTP_PROTOCOL;
    this.host = protocol + this.endpoint + COLON + port;
    this.decryptedInfluxDbToken = new RSADecryptor().rsaDecrypt(influxDbToken, false).toCharArray();
  }

  public void publishInfluxData(Point point) {
    writeDataIntoInflux(point, this.bucket);
  }

  public void publishInfluxData(Point point, String bucketName) {
    writeDataIntoInflux(point, bucketName);
  }

  private void writeDataIntoInflux(Point point, String bucketName) {

    // Either flag alone enables writing; when both are false the point is dropped without a log
    // entry.
    if (!isInfluxEnabled && !saveNorcaData) {
      // A flag which enables inserting data into InfluxDB
      return;
    }

    // The transport is decided only by useMqttBroker, never by which connection succeeded.
    if (useMqttBroker) {
      // Store NORCA data to InfluxDB using MQTT
      if (influxMqttClient == null) {
        LOG.info("Using MQTT broker for storing NORCA data to InfluxDB");
        // Created once; Paho's automatic reconnect option, set in getMqttConnectOptions, decides
        // whether a dropped connection is restored.
        influxMqttClient = getInfluxMqttClient(influxdbMqttTlsEnabled);
      }

      writeToMQTT(point, bucketName);
    } else {
      writeToInflux(point, bucketName, false);
    }
  }

  /**
   * Same gating as the single-point path, but the list HTTP path also replaces a blank bucket name
   * with the default bucket.
   */
  public void publishInfluxData(List<Point> points, String bucketName) {
    if (!isInfluxEnabled && !saveNorcaData) {
      return; // A flag which enables inserting data into InfluxDB
    }

    if (useMqttBroker) {
      // Store data to InfluxDB using MQTT
      if (influxMqttClient == null) {
        LOG.info("Using MQTT broker for storing NORCA data to InfluxDB");
        influxMqttClient = getInfluxMqttClient(influxdbMqttTlsEnabled);
      }
      writeToMQTT(points, bucketName);
    } else {
      writeToInflux(points, bucketName, false);
    }
  }

  /**
   * With isRetry false, a failure starts the backoff loop; with isRetry true the exception is
   * rethrown so that the loop counts the attempt.
   */
  private void writeToInflux(Point point, String bucketName, boolean isRetry) {
    InfluxDBClient client = null;
    try {
      // client is set only when this call builds the WriteApi, so the catch block closes only a
      // client created here and never one held by an older WriteApi.
      if (writeApi == null) {
        // Store NORCA data to InfluxDB by HTTP
        client = makeWriteApiConnect(bucketName);
      }

      // writePoint puts the point into the WriteApi's batch; it is sent when batchSize is reached
      // or flushInterval ends.
      writeApi.writePoint(bucketName, this.org, point);
    } catch (Exception e) {
      LOG.error("Unable to get connection", e);
      // Flushing, closing and clearing the field makes the next write build a fresh client.
      if (writeApi != null) {
        writeApi.flush();
        writeApi.close();
        writeApi = null;
      }
      if (client != null) {
        client.close();
      }
      if (isRetry) {
        throw e; // counted by the retry loop
      }

      // Retry with exponential backoff
      retryWriteWithBackoff(point, bucketName);
    }
  }

  private void writeToInflux(List<Point> points, String bucketName, boolean isRetry) {
    InfluxDBClient client = null;
    String bucketStr = StringUtils.isBlank(bucketName) ? bucket : bucketName;
    try {
      if (writeApi == null) {
        LOG.info("Not using MQTT broker for storing data to InfluxDB");
        client = getInfluxClient(bucketStr);
        LOG.info("Successfully created InfluxDB client to publish Data");
        // The buffer limit here is 10000, while makeWriteApiConnect uses 5000000; because both
        // paths share writeApi, whichever path builds it first sets the limit for both.
        WriteOptions writeOptions = WriteOptions.builder()
                .batchSize(batchSize)
                .flushInterval(flushInterval)
                .bufferLimit(10000) // The maximum number of unwritten points to buffer before throwing an error
                .build();
        this.writeApi = client.makeWriteApi(writeOptions);
      }
      this.writeApi.writePoints(bucketStr, this.org, points);
    } catch (Exception e) {
      LOG.error("Unable to get connection", e);
      if (writeApi != null) {
        writeApi.flush();
        writeApi.close();
        writeApi = null;
      }
      if (client != null) {
        client.close();
      }
      if (isRetry) {
        throw e; // counted by the retry loop
      }

      // Retry with exponential backoff
      retryWriteWithBackoff(points, bucketStr);
    }
  }

  /**
   * Stores the new WriteApi in the shared field and returns its client so that writeToInflux can
   * close it if the write fails.
   */
  private InfluxDBClient makeWriteApiConnect(String bucketName) {
    LOG.info("Not using MQTT broker for storing NORCA data to InfluxDB");
    InfluxDBClient client = getInfluxClient(bucketName);
    LOG.info("Successfully created InfluxDB client to publish NORCA Data");
    WriteOptions writeOptions = WriteOptions.builder()
            .batchSize(batchSize)
            .flushInterval(flushInterval)
            .bufferLimit(5000000) // The maximum number of unwritten points to buffer before throwing an error
            .build();
    writeApi = client.makeWriteApi(writeOptions);
    return client;
  }

  /**
   * Each pause is 2^retryCount seconds; with maxRetry 3 the pauses are 1000, 2000 and 4000 ms, so
   * the caller's thread can be blocked for about 7 seconds before the point is given up with only
   * warnings logged.
   */
  private void retryWriteWithBackoff(Point point, String bucketName) {
    int retryCount = 0;
    while (retryCount < maxRetry) {
      try {
        Thread.sleep((long) Math.pow(2, retryCount) * 1000);
        writeToInflux(point, bucketName, true);
        break;
      } catch (Exception e) {
        LOG.warn("Retry attempt {} failed: {}", retryCount + 1, e.getMessage());
        retryCount++;
      }
    }
  }

  /**
   * Same pause schedule as the single-point retry, applied to the whole list on each attempt.
   */
  private void retryWriteWithBackoff(List<Point> points, String bucketName) {
    int retryCount = 0;
    while (retryCount < maxRetry) {
      try {
        Thread.sleep((long) Math.pow(2, retryCount) * 1000);
        writeToInflux(points, bucketName, true);
        break;
      } catch (Exception e) {
        LOG.warn("Retry attempt {} failed: {}", retryCount + 1, e.getMessage());
        retryCount++;
      }
    }
  }

  private void writeToMQTT(Point point, String bucketName) {
    // getBytes with no charset uses the platform default encoding.
    String content = point.toLineProtocol();
    MqttMessage message = new MqttMessage(content.getBytes());
    message.setQos(mqttQos);
    message.setRetained(mqttRetain);

    String topic = mqttTopicRoot + bucketName;
    try {
      // A publish failure is only logged; the point is not retried or written over HTTP.
      influxMqttClient.publish(topic, message);
    } catch (MqttException e) {
      LOG.error("Exception while publishing NORCA data to MQTT Broker: {}", e.getMessage(), e);
    }
  }

  private void writeToMQTT(List<Point> points, String bucketName) {
    String topic = mqttTopicRoot + bucketName;

    // One message per point on the same topic; a failure on one point is logged and the loop goes
    // on with the rest.
    for (Point point : points) {
      String content = point.toLineProtocol();
      MqttMessage message = new MqttMessage(content.getBytes());
      message.setQos(mqttQos);
      message.setRetained(mqttRetain);

      try {
        influxMqttClient.publish(topic, message);
      } catch (MqttException e) {
        LOG.error("Exception while publishing data to MQTT Broker : {}", e.getMessage());
      }
    }
  }

  private MqttClient getInfluxMqttClient(boolean influxdbMqttTlsEnabled) {
    // TLS selects the ssl scheme with the secure port; otherwise the tcp scheme with the plain
    // port is used.
    String broker = influxdbMqttTlsEnabled ?
            ("ssl://" + mqttEndpoint + COLON + mqttSecurePort) :
            ("tcp://" + mqttEndpoint + COLON + mqttPort);

    LOG.info("MQTT Broker string for NORCA data : {}", broker);

    // The client id is fixed; under MQTT rules a second connection with the same id makes the
    // broker drop the first, and with cleanSession false the broker keeps session state for this
    // id between connections.
    String clientId = "influxComponentMqttConnection";
    // Messages still in flight are held only in memory and are lost if the process stops.
    MemoryPersistence persistence = new MemoryPersistence();

    MqttClient mqttClient = null;
    try {
      LOG.info("Creating MqttClient for NORCA data");
      mqttClient = new MqttClient(broker, clientId, persistence);
      LOG.info("Created MqttClient for NORCA data");
    } catch (MqttException e) {
      LOG.error("Exception creating MQTT client for NORCA data: {}", e.getMessage(), e);
    }

    // The broker password is configured in encrypted form and decrypted each time a client is
    // created.
    String decryptedToken = new RSADecryptor().rsaDecrypt(mqttServerPassword, false);

    MqttConnectOptions connOpts = getMqttConnectOptions(influxdbMqttTlsEnabled, decryptedToken);

    LOG.info("Connecting to MQTT broker for NORCA data: {}", broker);
    try {
      if (mqttClient != null) {
        // The longest time, in milliseconds, that Paho's blocking calls such as publish wait for
        // completion.
        mqttClient.setTimeToWait(1000);
        mqttClient.connect(connOpts);
      }
    } catch (MqttException e) {
      LOG.error("Exception connecting to MQTT broker for NORCA data: {}", e.getMessage(), e);
    }
    // Logged after the try block, so it appears even when the connect attempt threw.
    LOG.info("Connected to MQTT broker for NORCA data");
    return mqttClient;
  }

  @NotNull
  private MqttConnectOptions getMqttConnectOptions(boolean influxdbMqttTlsEnabled, String decryptedToken) {
    MqttConnectOptions connOpts = new MqttConnectOptions();
    connOpts.setUserName(mqttServerUsername);
    connOpts.setPassword(decryptedToken.toCharArray());
    connOpts.setCleanSession(false);
    connOpts.setAutomaticReconnect(mqttReconnect);
    connOpts.setConnectionTimeout(mqttConnectWait);
    // Allows up to 500 unacknowledged QoS 1 or 2 messages before publish blocks or fails.
    connOpts.setMaxInflight(500);

    if (influxdbMqttTlsEnabled) {
      Properties sslProperties = getSslProperties();
      connOpts.setSSLProperties(sslProperties);
    }
    return connOpts;
  }

  @NotNull
  private Properties getSslProperties() {
    // The same PKCS12 file and password serve as both the key store and the trust store; the keys
    // are Paho's com.ibm.ssl property names.
    Properties sslProperties = new Properties();
    sslProperties.put("com.ibm.ssl.keyStore", influxdbKeystorePath);
    sslProperties.put("com.ibm.ssl.keyStorePassword", influxdbKeystorePass);
    sslProperties.put("com.ibm.ssl.keyStoreType", "PKCS12");
    sslProperties.put("com.ibm.ssl.trustStore", influxdbKeystorePath);
    sslProperties.put("com.ibm.ssl.trustStorePassword", influxdbKeystorePass);
    sslProperties.put("com.ibm.ssl.trustStoreType", "PKCS12");
    return sslProperties;
  }

  /**
   * Each call builds a new client; the caller owns it and must close it.
   */
  public InfluxDBClient getInfluxClient() {
    return getInfluxClient(bucket);
  }

  public InfluxDBClient getInfluxClient(String bucketName) {
    String bucketStr = StringUtils.isBlank(bucketName) ? bucket : bucketName;
    return createInfluxDBClient(bucketStr);
  }

  /**
   * Each client gets its own dispatcher and pool, allowing at most 10 concurrent requests and
   * keeping up to 50 idle connections for 5 minutes.
   */
  private InfluxDBClient createInfluxDBClient(String bucketStr) {
    Dispatcher dispatcher = new Dispatcher();
    dispatcher.setMaxRequests(10);
    dispatcher.setMaxRequestsPerHost(10);

    // OkHttp has connection pool to reuse multiple HTTP connections which
    // reduces the latency of making successive requests.
    OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient()
            .newBuilder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .connectionPool(new ConnectionPool(50, 5, TimeUnit.MINUTES))
            .dispatcher(dispatcher);

    InfluxDBClientOptions options = new InfluxDBClientOptions.Builder()
            .url(this.host)
            .authenticateToken(decryptedInfluxDbToken)
            .org(org)
            .bucket(bucketStr)
            .okHttpClient(okHttpClientBuilder)
            .build();

    // The version lookup is a server call made only when debug logging is on, although the result
    // is logged at info level.
    InfluxDBClient influxDbClient = InfluxDBClientFactory.create(options).enableGzip();
    if (LOG.isDebugEnabled()) {
      String version = influxDbClient.version();
      LOG.info("InfluxDB version : {}", version);
    }
    return influxDbClient;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getHttpPort() {
    return port;
  }

  public String getOrg() {
    return org;
  }

  public String getBucket() {
    return bucket;
  }

  public String getAggregateBucket() {
    return aggregateBucket;
  }

  /**
   * Returns the token as configured, not the decrypted value held in decryptedInfluxDbToken.
   */
  public String getToken() {
    return influxDbToken;
  }

  /**
   * For example, with retention 30, ("45", "d") gives the aggregate bucket; any input that fails
   * validation gives the default bucket.
   */
  public String selectBucket(String startFromNumber, String startFromTimeUnit) {
    if (!validateStartFromTime(startFromNumber, startFromTimeUnit)) {
      return bucket;
    }

    Integer retentionInDays = Integer.valueOf(retentionDays);
    // Safe to parse because validation has already required the value to be digits only.
    Double timeNumber = Double.valueOf(startFromNumber);

    return determineBucket(retentionInDays, timeNumber, startFromTimeUnit);
  }

  /**
   * Converts the retention period into the requested unit, treating a month as 30 days and a week
   * as 7. With retention 30, "2mo" gives 2 > 1.0 (aggregate), "3w" gives 3 > 4.29 is false (raw),
   * and "721h" gives 721 > 720 (aggregate). A value equal to the limit stays in the raw bucket.
   */
  private String determineBucket(Integer retentionInDays, Double timeNumber, String timeUnit) {
    if (timeUnit.equalsIgnoreCase("mo") && timeNumber > retentionInDays / 30.0) {
      return aggregateBucket;
    } else if (timeUnit.equalsIgnoreCase("w") && timeNumber > retentionInDays / 7.0) {
      return aggregateBucket;
    } else if (timeUnit.equalsIgnoreCase("d") && timeNumber > retentionInDays) {
      return aggregateBucket;
    } else if (timeUnit.equalsIgnoreCase("h") && timeNumber > retentionInDays * 24) {
      return aggregateBucket;
    } else if (timeUnit.equalsIgnoreCase("m") && timeNumber > retentionInDays * 24 * 60) {
      return aggregateBucket;
    } else if (timeUnit.equalsIgnoreCase("s") && timeNumber > retentionInDays * 24 * 60 * 60) {
      return aggregateBucket;
    } else {
      return bucket;
    }
  }

  /**
   * Validates if the startFromTime is in right format so we can confidently decide bucket in which to query
   *
   * @param startFromNumber the number value of time
   * @param startFromTimeUnit the time unit
   */
  private boolean validateStartFromTime(String startFromNumber, String startFromTimeUnit) {
    if (StringUtils.isBlank(startFromNumber)) {
      return false;
    }

    if (StringUtils.isBlank(startFromTimeUnit)) {
      return false;
    }

    // Only these exact lowercase units pass, so the equalsIgnoreCase checks in determineBucket
    // only ever see lowercase input.
    if (!startFromTimeUnit.matches("^(w|d|h|m|s|mo)$")) {
      return false;
    }

    // isDigits rejects signs and decimal points, so "-2" or "1.5" leads to the default bucket.
    return NumberUtils.isDigits(startFromNumber);
  }

  public void createBucketIfNotExists(String bucketName) {
    try (InfluxDBClient influxClient = getInfluxClient(bucketName)) {
      BucketsApi bucketsApi = influxClient.getBucketsApi();
      List<Bucket> bucketsByOrgName = bucketsApi.findBucketsByOrgName(getOrg());

      // Matches the exact name among buckets of the configured org; a bucket is created only when
      // that org is also found by name, and errors are logged, not thrown.
      boolean isBucketExists = bucketsByOrgName.stream().anyMatch(orgBucket -> bucketName.equals(orgBucket.getName()));

      if (!isBucketExists) {
        List<Organization> organizations = influxClient.getOrganizationsApi().findOrganizations();
        Optional<Organization> matchingOrganization = organizations.stream().filter(organization -> org.equals(organization.getName())).findAny();
        matchingOrganization.ifPresent(organization -> bucketsApi.createBucket(bucketName, organization));
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public void deleteDataByTime(String bucketName, String measurementName, String startTime, String endTime) {
    try (InfluxDBClient influxDBClient = getInfluxClient(bucketName)) {
      DeletePredicateRequest deleteRequest = new DeletePredicateRequest();
      // The time range is set only when both bounds are given; each bound must be in the ISO-8601
      // zoned form that ZonedDateTime.parse accepts, and is converted to UTC.
      if (ObjectUtils.isNotEmpty(startTime) && ObjectUtils.isNotEmpty(endTime)) {
        OffsetDateTime start = OffsetDateTime.ofInstant(ZonedDateTime.parse(startTime).toInstant(), ZoneOffset.UTC);
        OffsetDateTime stop = OffsetDateTime.ofInstant(ZonedDateTime.parse(endTime).toInstant(), ZoneOffset.UTC);
        deleteRequest.setStart(start);
        deleteRequest.setStop(stop);
      }
      // The predicate restricts deletion to one measurement, written as _measurement="name".
      deleteRequest.setPredicate("_measurement=" + "\"" + measurementName + "\"");

      DeleteApi deleteApi = influxDBClient.getDeleteApi();
      deleteApi.delete(deleteRequest, bucketName, getOrg());
    } catch (Exception ex) {
      LOG.error("Exception occurred when trying to delete old influx data: {}", ex.getMessage());
    }
  }

  /**
   * deletes the bucket whose name is passed in
   *
   * @param bucketName name of the bucket to delete
   * @return true if the bucket was found and deleted
   */
  public boolean dropBucket(final String bucketName) {
    // Stays false when the bucket is not found or any call throws.
    boolean success = false;
    try (InfluxDBClient client = getInfluxClient(bucketName)) {

      Bucket foundBucket = client.getBucketsApi().findBucketByName(bucketName);
      if (foundBucket != null) {
        client.getBucketsApi().deleteBucket(foundBucket);
        success = true;
      } else {
        LOG.error("Bucket to delete is not found {}", bucketName);
      }
    } catch (Exception e) {
      LOG.error("Exception occurred when trying to delete bucket: {}", e.getMessage());
    }

    return success;
  }

  public void deleteOldInfluxData(String bucketName, String measurementName, Integer keepAggregatedDays) {
    try {
      InfluxDBClient influxDBClient = getInfluxClient(bucketName);
      if (influxDBClient == null) {
        return;
      }
      // The window runs from 365 days ago to keepAggregatedDays ago; for example, 90 deletes
      // points aged between 90 and 365 days and leaves older points alone. A null
      // keepAggregatedDays fails on unboxing and is only logged.
      Instant now = Instant.now();
      Instant maxRetentionDate = now.minus(Duration.ofDays(365L));
      OffsetDateTime start = OffsetDateTime.ofInstant(maxRetentionDate, ZoneOffset.UTC);
      Instant retentionDate = now.minus(Duration.ofDays(keepAggregatedDays));
      OffsetDateTime stop = OffsetDateTime.ofInstant(retentionDate, ZoneOffset.UTC);

      DeletePredicateRequest deleteRequest = new DeletePredicateRequest();
      deleteRequest.setStart(start);
      deleteRequest.setStop(stop);
      deleteRequest.setPredicate("_measurement=" + "\"" + measurementName + "\"");

      DeleteApi deleteApi = influxDBClient.getDeleteApi();

      deleteApi.delete(deleteRequest, bucketName, getOrg());
    } catch (Exception ex) {
      LOG.error("Exception occurred when trying to delete old influx data: {}", ex.getMessage());
    }
  }

  /**
   * Rewrites each retention rule that has a non-null everySeconds value different from the
   * requested period; updateBucket is called once for each changed rule, and errors are logged.
   */
  public void checkAndUpdateRetentionPeriod(String bucketName, int dataRetentionDays) {
    try {
      InfluxDBClient influxDBClient = getInfluxClient(bucketName);
      Bucket bucketByName = influxDBClient.getBucketsApi().findBucketByName(bucketName);
      if (bucketByName != null) {
        List<BucketRetentionRules> retentionRules = bucketByName.getRetentionRules();
        if (retentionRules != null && !retentionRules.isEmpty()) {
          // For example, 30 days gives 2,592,000 seconds; values above about 24,855 days overflow
          // int.
          int dataRetentionInSeconds = dataRetentionDays * 24 * 60 * 60;
          for (BucketRetentionRules retentionRule : retentionRules) {
            Integer everySeconds = retentionRule.getEverySeconds();
            if (everySeconds != null) {
              if (dataRetentionInSeconds != everySeconds) {
                retentionRule.setEverySeconds(dataRetentionInSeconds);

                influxDBClient.getBucketsApi().updateBucket(bucketByName);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      LOG.error("Exception occurred when trying to check and update retention period: {}", ex.getMessage(), ex);
    }
  }
}
