package com.galrivio.bip.components.influx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Task;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.InfluxDb2StandIn;

class InfluxDbTaskMaintenanceTest {

  private static InfluxDb2StandIn standIn;
  private static AnnotationConfigApplicationContext context;
  private static InfluxDbTaskMaintenance maintenance;

  @BeforeAll
  static void start() throws Exception {
    standIn = TestContexts.standIn();
    context = TestContexts.context(standIn, "influxdb.org=ExampleOrg");
    maintenance = context.getBean(InfluxDbTaskMaintenance.class);
  }

  @AfterAll
  static void stop() {
    context.close();
    standIn.stop();
  }

  private static String flux(String name, String every) {
    return "option task = {name: \"" + name + "\", every: " + every + "}\n"
            + "from(bucket: \"events\") |> range(start: -task.every) |> to(bucket: \"events_aggregated\")";
  }

  private static List<String> fluxesOf(List<Task> tasks, String name) {
    return tasks.stream().filter(t -> t.getName().equals(name)).map(Task::getFlux).collect(Collectors.toList());
  }

  private static List<String> standInFluxesOf(String name) {
    try (InfluxDBClient client = context.getBean(InfluxDBClientService.class).getInfluxClient()) {
      return fluxesOf(client.getTasksApi().findTasks(), name);
    }
  }

  @Test
  void createsATaskNamedByItsScript() {
    maintenance.createTask(flux("created", "1h"));
    assertEquals(List.of(flux("created", "1h")), standInFluxesOf("created"));
    assertEquals(List.of(flux("created", "1h")), fluxesOf(maintenance.getTasks("events"), "created"));
  }

  @Test
  void updatesTheTaskOfThatNameOnce() {
    maintenance.createTask(flux("updated", "1h"));
    maintenance.updateTask(flux("updated", "2h"), "events", "updated");
    assertEquals(List.of(flux("updated", "2h")), standInFluxesOf("updated"));
    assertEquals(List.of(flux("updated", "2h")), fluxesOf(maintenance.getTasks("events"), "updated"));
  }

  @Test
  void updatesATaskOfTheServerAfterACreateAndRefusesAnUnknownName() throws Exception {
    maintenance.createTask(flux("existing", "1h"));
    try (AnnotationConfigApplicationContext fresh = TestContexts.context(standIn, "influxdb.org=ExampleOrg")) {
      InfluxDbTaskMaintenance other = fresh.getBean(InfluxDbTaskMaintenance.class);
      other.createTask(flux("added", "1h"));
      other.updateTask(flux("existing", "2h"), "events", "existing");
      assertEquals(List.of(flux("existing", "2h")), standInFluxesOf("existing"));
      assertThrows(IllegalArgumentException.class, () -> other.updateTask(flux("missing", "1h"), "events", "missing"));
    }
  }

  @Test
  void deletesATaskByItsNameAndNothingForAnUnknownName() {
    maintenance.createTask(flux("deleted", "1h"));
    maintenance.createTask(flux("remaining", "1h"));
    maintenance.deleteTask("events", "deleted");
    assertEquals(List.of(), standInFluxesOf("deleted"));
    assertEquals(List.of(), fluxesOf(maintenance.getTasks("events"), "deleted"));

    int held = maintenance.getTasks("events").size();
    maintenance.deleteTask("events", "unknown");
    assertEquals(held, maintenance.getTasks("events").size());
    assertEquals(List.of(flux("remaining", "1h")), standInFluxesOf("remaining"));
  }
}
