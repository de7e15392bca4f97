/*
 * Keeps InfluxDB tasks in step with a local cached list. Tasks are created under the configured
 * org and updated or deleted by name, and each call opens a client for a bucket through the
 * injected client service and closes it afterward. The cache in taskList is shared by all four
 * methods: getTasks fills it only while it is empty, createTask adds to it only once it holds
 * entries, and updateTask and deleteTask read it through getTasks before changing it.
 */
package com.galrivio.bip.components.influx.client;

import com.influxdb.client.domain.Task;
import com.influxdb.client.domain.TaskCreateRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InfluxDbTaskMaintenance {

    /**
     * getTasks returns this same list, so changes callers make to the returned list also change
     * the cache.
     */
    List<Task> taskList= new ArrayList<>();
    @Value("${influxdb.org:SICK}")
    private String org;

    @Value("${influxdb.bucket:events}")
    private String bucket;

    @Autowired
    InfluxDBClientService bipInfluxDBClientService;

    private static final Logger LOG = LoggerFactory.getLogger(InfluxDbTaskMaintenance.class);

    /**
     * Any failure, including one from opening the client, is only logged, so callers get no sign
     * that creation failed.
     */
    public void createTask(String fluxQuery) {
        try (var influxClient =     bipInfluxDBClientService.getInfluxClient(bucket)) {
            TaskCreateRequest taskCreateRequest = new TaskCreateRequest();
            taskCreateRequest.setFlux(fluxQuery);
            taskCreateRequest.setOrg(org);
            Task createdTask = influxClient.getTasksApi().createTask(taskCreateRequest);


            if (!taskList.isEmpty()) { // an empty cache is still to be loaded by getTasks, with this task
                taskList.add(createdTask);
            }
            LOG.info("Task created with ID : {}{}", createdTask.getId(),createdTask.getName());

        } catch (Exception e) {
            LOG.error("Error while creating task : {}", e.getMessage());
        }
    }

    public void updateTask(String fluxQuery,String bucketName,String taskName) {
        // This is the same object as taskList, so the set below replaces the entry in the cache
        // itself.
        List<Task> influxTaskList = getTasks(bucketName);
       try (var influxClient = bipInfluxDBClientService.getInfluxClient(bucketName)){
                // Matches by exact name, so if several tasks share a name, any one of them may be
                // updated; exceptions here propagate because this try has no catch.
                Task updateTask=influxTaskList.stream().filter(task -> task.getName().equals(taskName)).findAny().orElseThrow(() -> new IllegalArgumentException("Task with name " + taskName + " not found"));
                updateTask.setFlux(fluxQuery);
                Task updatedTask = influxClient.getTasksApi().updateTask(updateTask);
                // The found task came from this list, so indexOf finds its position in the list.
                influxTaskList.set(influxTaskList.indexOf(updateTask), updatedTask);
                LOG.info("Task updated with ID : {}{}", updatedTask.getId(), updatedTask.getName());
           }
    }

    // Loads the tasks from InfluxDB only while the local cache is empty
    @NotNull
    public List<Task> getTasks(String bucketName) {
        if(taskList.isEmpty()) {
            // If loading fails, the cache stays empty and an empty list is returned, so the next
            // call tries to load again.
            try (var influxClient = bipInfluxDBClientService.getInfluxClient(bucketName)) {
                taskList.addAll(influxClient.getTasksApi().findTasks());
            }
            catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return taskList;
    }

    public void deleteTask(String bucketName, String taskName) {
        Optional<Task> deleteTask=getTasks(bucketName).stream().filter(task -> task.getName().equals(taskName)).findFirst();
        if (deleteTask.isPresent()) {

            // The task leaves the cache before the remote delete, and a failure of that delete is
            // only logged.
            taskList.remove(deleteTask.get());
            try (var influxClient = bipInfluxDBClientService.getInfluxClient(bucketName)) {
                influxClient.getTasksApi().deleteTask(deleteTask.get().getId());
            }
            catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            LOG.info("Task with name {} not found", taskName);
        }
    }
}
