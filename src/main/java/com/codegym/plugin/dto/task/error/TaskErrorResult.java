/*
 * Adds error details to the common job result: a JarErrorCode, a message, a recommendation, a
 * developer message and an info link. Unknown JSON properties are ignored.
 */
package com.codegym.plugin.dto.task.error;

import com.codegym.plugin.dto.task.PremiumStatus;
import com.codegym.plugin.dto.task.common.TaskJobResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskErrorResult extends TaskJobResult {
    public JarErrorCode code;

    public String message;

    public String recommendation;

    public String developerMessage;

    public String moreInfoUrl;

    public PremiumStatus premiumRequired;
}
