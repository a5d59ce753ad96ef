/*
 * Lists the possible outcomes of a task job, as stored in TaskJobResult.status, including a case
 * where premium is required.
 */
package com.codegym.plugin.dto.task.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum TaskJobResultStatus {
    UNKNOWN,
    SUCCESS,
    TIMEOUT,
    ERROR,
    PREMIUM_REQUIRED
}
