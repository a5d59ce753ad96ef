/*
 * Names the kind of job that a TaskJobResult reports on.
 */
package com.codegym.plugin.dto.task.common;

public enum TaskJobType {
    UNKNOWN, COMPILATION, EXECUTION, VALIDATION, STYLE_CHECK, CONDITION
}
