package com.galrivio.bip.components.influx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SelectBucketTest {

  @Test
  void namesTheAggregatedBucketOnlyPastTheRetention() throws Exception {
    try (AnnotationConfigApplicationContext context = TestContexts.context(null, "influxdb.bucket.retention.days=60",
            "influxdb.bucket=raw", "influxdb.aggregate.bucket=aggregated")) {
      InfluxDBClientService service = context.getBean(InfluxDBClientService.class);
      String[][] cases = {
          {"9", "w", "aggregated"}, {"8", "w", "raw"},
          {"61", "d", "aggregated"}, {"60", "d", "raw"},
          {"1441", "h", "aggregated"}, {"1440", "h", "raw"},
          {"86401", "m", "aggregated"}, {"86400", "m", "raw"},
          {"5184001", "s", "aggregated"}, {"5184000", "s", "raw"},
          {"3", "mo", "aggregated"}, {"2", "mo", "raw"},
          {"", "d", "raw"}, {null, "d", "raw"}, {"1.5e3", "d", "raw"}, {"99", "y", "raw"}, {"99", " ", "raw"}};
      for (String[] c : cases) {
        assertEquals(c[2], service.selectBucket(c[0], c[1]), c[0] + " " + c[1]);
      }
    }
  }
}
