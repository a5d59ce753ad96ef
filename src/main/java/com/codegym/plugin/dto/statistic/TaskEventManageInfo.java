/*
 * Holds one task event for statistics: the task id, what action happened, where it came from,
 * whether it is active, and a time-zone offset.
 */
package com.codegym.plugin.dto.statistic;

public class TaskEventManageInfo {
    public TaskActionType actionType;

    public String taskId;

    public TaskEventSource eventSource;

    public Double zoneOffset;

    public Boolean isActive;
}
