import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.galrivio.bip.components.influx.client.InfluxDbTaskMaintenance;
import com.influxdb.client.domain.Task;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The README's example: does a host's part. It starts a Spring context over the library, with the
 * settings given as system properties (-Dinfluxdb.token=... and so on), calls some of its methods and prints what comes back.
 */
public class InfluxExample {

  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      context.getEnvironment().getPropertySources().addLast(new MapPropertySource("example",
              Map.of("influxdb.enabled", "true", "influxdb.org", "ExampleOrg", "influxdb.flush.interval", "500")));
      context.scan("com.galrivio.bip.components.influx.client");
      context.refresh();
      InfluxDBClientService service = context.getBean(InfluxDBClientService.class);
      InfluxDbTaskMaintenance tasks = context.getBean(InfluxDbTaskMaintenance.class);

      service.createBucketIfNotExists("example");
      service.publishInfluxData(Point.measurement("temperature").addTag("room", "lab")
              .addField("celsius", 21.5).time(Instant.now(), WritePrecision.MS));
      service.publishInfluxData(List.of(
              Point.measurement("humidity").addTag("room", "lab").addField("percent", 40L),
              Point.measurement("humidity").addTag("room", "hall").addField("percent", 55L)), "example");
      System.out.println("bucket for the last 3 d: " + service.selectBucket("3", "d"));
      System.out.println("bucket for the last 45 d: " + service.selectBucket("45", "d"));

      String flux = "option task = {name: \"downsample\", every: %s}\n"
              + "from(bucket: \"events\") |> range(start: -task.every) |> to(bucket: \"events_aggregated\")";
      tasks.createTask(String.format(flux, "1h"));
      tasks.updateTask(String.format(flux, "2h"), "events", "downsample");
      System.out.println("tasks: " + tasks.getTasks("events").stream()
              .map(task -> task.getName() + " " + task.getFlux().lines().findFirst().orElse(""))
              .collect(Collectors.toList()));
      tasks.deleteTask("events", "downsample");
      System.out.println("tasks after delete: " + tasks.getTasks("events").stream().map(Task::getName).collect(Collectors.toList()));
      Thread.sleep(1000); // past the flush interval: the service keeps its write buffer open
    }
    System.exit(0); // the service keeps its write and MQTT threads running
  }
}
