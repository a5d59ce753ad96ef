/*
 * Names the kinds of action a task statistics event can report.
 */
package com.codegym.plugin.dto.statistic;

public enum TaskActionType {
    UNKNOWN, ACTIVE
}
