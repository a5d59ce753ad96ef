/*
 * Adds compilation details to the common job result: a status flag, the raw compiler output, and
 * each individual compilation error.
 */
package com.codegym.plugin.dto.task.compilation;

import com.codegym.plugin.dto.task.common.TaskJobResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskCompilationResult extends TaskJobResult {
    public Boolean compilationStatus;

    public String compilationOutput;

    public TaskCompilationErrorInfo[] compilationErrors;
}
