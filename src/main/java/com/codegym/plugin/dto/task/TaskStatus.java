/*
 * Lists the states a task can have for the user, and pairs each constant with a readable label.
 */
package com.codegym.plugin.dto.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum TaskStatus {
    UNKNOWN("Unknown status"),
    ASSIGNED("Assigned"),
    CREATED("Created"),
    IN_PROGRESS("In progress"),
    SOLVED("Completed"),
    SOLVED_FINAL("Closed"),
    ASSIGNED_HIDDEN("The assigned tasks are hidden"),
    PREASSIGNED("Previously assigned"),
    RESTRICTED("Unavailable - a subscription is required"),
    DISABLED("Hidden");

    private final String statusName;

    TaskStatus(String statusName) {
        this.statusName = statusName;
    }

    /**
     * Returns the label rather than the constant name, so SOLVED prints as "Completed"; name()
     * still returns "SOLVED".
     */
    @Override
    public String toString() {
        return statusName;
    }
}
