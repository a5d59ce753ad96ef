/*
 * Describes one compiler error by its codes, message and file, and locates it by line, column and
 * character positions. The numeric fields are primitive longs, so they stay 0 when the JSON leaves
 * them out.
 */
package com.codegym.plugin.dto.task.compilation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskCompilationErrorInfo {

    public long failCode;

    public String compilerCode;

    public String compilerMessage;

    public String fileName;

    public long errorPosition;

    public long errorColumn;

    public long errorLine;

    public long startPosition;

    public long endPosition;
}
