/*
 * Wraps the array of task files that make up a user's solution.
 */
package com.codegym.plugin.dto.task.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskUserSolution {
    public TaskFileInfo[] files;
}
