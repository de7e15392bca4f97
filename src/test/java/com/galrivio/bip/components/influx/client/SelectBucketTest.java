package com.galrivio.bip.components.influx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SelectBucketTest {

  @Test
  void namesTheAggregatedBucketOnlyPastTheRetention() throws Exception {
    try (AnnotationConfigApplicationContext context = TestContexts.context(null, "influxdb.bucket.retention.days=28",
            "influxdb.bucket=raw", "influxdb.aggregate.bucket=aggregated")) {
      InfluxDBClientService service = context.getBean(InfluxDBClientService.class);
      String[][] cases = {
          {"5", "w", "aggregated"}, {"4", "w", "raw"},
          {"29", "d", "aggregated"}, {"28", "d", "raw"},
          {"673", "h", "aggregated"}, {"672", "h", "raw"},
          {"40321", "m", "aggregated"}, {"40320", "m", "raw"},
          {"2419201", "s", "aggregated"}, {"2419200", "s", "raw"},
          {"31", "mo", "aggregated"}, {"30", "mo", "raw"},
          {"", "d", "raw"}, {null, "d", "raw"}, {"1.5e3", "d", "raw"}, {"99", "y", "raw"}, {"99", " ", "raw"}};
      for (String[] c : cases) {
        assertEquals(c[2], service.selectBucket(c[0], c[1]), c[0] + " " + c[1]);
      }
    }
  }
}
