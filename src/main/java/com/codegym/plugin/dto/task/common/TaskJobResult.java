/*
 * Holds the fields every task job result shares: the kind of job, the task key, the duration, the
 * outcome status and any error text. The class is abstract, so a concrete result is always a
 * subclass, such as TaskCompilationResult or TaskStyleCheckResult.
 */
package com.codegym.plugin.dto.task.common;

import com.codegym.plugin.dto.task.PremiumStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TaskJobResult {
    public Integer id;

    public TaskJobType type;

    public String taskKey;

    public Integer duration;

    public TaskJobResultStatus status;

    public String errorCode;

    public String errorMessage;

    public String errorRecommendation;

    public PremiumStatus premiumRequired;
}
