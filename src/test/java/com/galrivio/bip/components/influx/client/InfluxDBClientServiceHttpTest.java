package com.galrivio.bip.components.influx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.InfluxDb2StandIn;

class InfluxDBClientServiceHttpTest {

  private static InfluxDb2StandIn standIn;
  private static AnnotationConfigApplicationContext context;
  private static InfluxDBClientService service;

  @BeforeAll
  static void start() throws Exception {
    standIn = TestContexts.standIn();
    context = TestContexts.context(standIn, "influxdb.max.retries=1");
    service = context.getBean(InfluxDBClientService.class);
  }

  @AfterAll
  static void stop() {
    context.close();
    standIn.stop();
  }

  private static Point point(String measurement, Instant time) {
    return Point.measurement(measurement).addTag("host", "a").addField("value", 1.5).time(time, WritePrecision.MS);
  }

  private static List<String> awaitLines(String bucketName, Point last) throws InterruptedException {
    for (int i = 0; i < 50 && !standIn.lines(bucketName).contains(last.toLineProtocol()); i++) {
      Thread.sleep(100);
    }
    return standIn.lines(bucketName);
  }

  private static Bucket findBucket(String bucketName) {
    try (InfluxDBClient client = service.getInfluxClient()) {
      return client.getBucketsApi().findBucketByName(bucketName);
    }
  }

  @Test
  void publishesAPointToTheDefaultOrTheNamedBucket() throws Exception {
    service.createBucketIfNotExists("named");
    Point toDefault = point("single", Instant.now());
    Point toNamed = point("single", Instant.now());
    service.publishInfluxData(toDefault);
    service.publishInfluxData(toNamed, "named");

    assertTrue(awaitLines("events", toDefault).contains(toDefault.toLineProtocol()));
    assertEquals(List.of(toNamed.toLineProtocol()), awaitLines("named", toNamed));
  }

  @Test
  void givesUpAPointThatCannotBeWrittenAfterTheRetries() {
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> service.publishInfluxData(point("unwritten", Instant.now()), ""));
  }

  @Test
  void publishesEveryPointOfAListAndABlankBucketMeansTheDefault() throws Exception {
    service.createBucketIfNotExists("listed");
    List<Point> points = List.of(point("listed", Instant.now()), point("listed", Instant.now().plusSeconds(1)));
    Point toDefault = point("blank", Instant.now());
    service.publishInfluxData(points, "listed");
    service.publishInfluxData(List.of(toDefault), " ");

    assertEquals(List.of(points.get(0).toLineProtocol(), points.get(1).toLineProtocol()), awaitLines("listed", points.get(1)));
    assertTrue(awaitLines("events", toDefault).contains(toDefault.toLineProtocol()));
  }

  @Test
  void writesNothingWhileInfluxAndNorcaDataAreDisabled() throws Exception {
    try (AnnotationConfigApplicationContext disabled = TestContexts.context(standIn,
            "influxdb.enabled=false", "influxdb.save.norca.data=false")) {
      InfluxDBClientService disabledService = disabled.getBean(InfluxDBClientService.class);
      disabledService.publishInfluxData(point("disabled", Instant.now()));
      disabledService.publishInfluxData(List.of(point("disabled", Instant.now())), "events");
      Thread.sleep(1000);
    }
    assertTrue(standIn.lines("events").stream().noneMatch(line -> line.startsWith("disabled")));
  }

  @Test
  void createsAMissingBucketInTheOrganizationAndLeavesAnExistingOne() {
    service.createBucketIfNotExists("created");
    Bucket created = findBucket("created");
    assertNotNull(created);
    try (InfluxDBClient client = service.getInfluxClient()) {
      assertEquals(client.getOrganizationsApi().findOrganizations().get(0).getId(), created.getOrgID());
      service.createBucketIfNotExists("created");
      assertEquals(1, client.getBucketsApi().findBuckets().stream().filter(b -> b.getName().equals("created")).count());
    }
  }

  @Test
  void dropsAnExistingBucketOnly() {
    service.createBucketIfNotExists("dropped");
    assertTrue(service.dropBucket("dropped"));
    assertNull(findBucket("dropped"));
    assertFalse(service.dropBucket("dropped"));
  }

  @Test
  void deletesOnlyTheMeasurementInsideTheTimeRange() throws Exception {
    service.createBucketIfNotExists("ranged");
    Instant inside = Instant.parse("2024-03-01T12:00:00Z");
    Point kept = point("cpu", inside.plus(Duration.ofDays(2)));
    Point other = point("memory", inside);
    service.publishInfluxData(List.of(point("cpu", inside), kept, other), "ranged");
    awaitLines("ranged", other);

    service.deleteDataByTime("ranged", "cpu", "2024-03-01T00:00:00Z", "2024-03-02T00:00:00+00:00");
    assertEquals(List.of(kept.toLineProtocol(), other.toLineProtocol()), standIn.lines("ranged"));
  }

  @Test
  void deletesTheMeasurementsPointsOlderThanTheKeptDays() throws Exception {
    service.createBucketIfNotExists("aged");
    Instant now = Instant.now();
    Point newer = point("cpu", now.minus(Duration.ofDays(1)));
    Point other = point("memory", now.minus(Duration.ofDays(20)));
    service.publishInfluxData(List.of(point("cpu", now.minus(Duration.ofDays(20))), newer, other), "aged");
    awaitLines("aged", other);

    service.deleteOldInfluxData("aged", "cpu", 10);
    assertEquals(List.of(newer.toLineProtocol(), other.toLineProtocol()), standIn.lines("aged"));
  }

  @Test
  void setsTheBucketsRetentionRuleToTheDaysAsked() {
    service.checkAndUpdateRetentionPeriod("events", 7);
    assertEquals(7 * 24 * 60 * 60, findBucket("events").getRetentionRules().get(0).getEverySeconds());
  }
}
