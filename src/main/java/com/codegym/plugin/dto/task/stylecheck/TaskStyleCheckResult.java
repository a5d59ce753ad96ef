/*
 * Adds style-check details to the common job result: a status flag, the raw output, and each
 * finding as a TaskStyleCheckErrorInfo.
 */
package com.codegym.plugin.dto.task.stylecheck;

import com.codegym.plugin.dto.task.common.TaskJobResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStyleCheckResult extends TaskJobResult {
    public Boolean stylecheckStatus;

    public String stylecheckOutput;

    public TaskStyleCheckErrorInfo[] stylecheckErrors;
}
