/*
 * Carries a set of task files together with input data, an update time and an optional
 * JarErrorCode; QuestionTaskSolutionInfo uses it for the user's solution.
 */
package com.codegym.plugin.dto.task.common;

import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskTemplateInfo {
    public TaskFileInfo[] files;

    public String inputData;

    public Date updatedTime;

    public JarErrorCode code;
}
