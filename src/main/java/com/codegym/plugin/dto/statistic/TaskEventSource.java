/*
 * Names where a task event came from, as held in TaskEventManageInfo.eventSource.
 */
package com.codegym.plugin.dto.statistic;

public enum TaskEventSource {
    UNKNOWN, PLUGIN
}
