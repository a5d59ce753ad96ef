/*
 * Lists the kinds of task; both TaskInfo.type and QuestionTaskInfo.type hold one of these values.
 */
package com.codegym.plugin.dto.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum TaskType {
    UNKNOWN,
    TYPING,
    PRACTIC,
    HOMEWORK,
    BONUS,
    BIG_PROJECT,
    VIDEO,
    PAIR_WORK
}
