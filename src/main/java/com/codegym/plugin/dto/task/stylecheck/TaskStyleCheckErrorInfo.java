/*
 * Describes one style-check finding by its file, source, key, severity and message, located by
 * line and column. The line and column fields are primitive longs, so they stay 0 when the JSON
 * leaves them out.
 */
package com.codegym.plugin.dto.task.stylecheck;

import com.codegym.plugin.dto.task.PremiumStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStyleCheckErrorInfo {


    public String fileName;

    public String source;

    public String falureKey;

    public String severity;

    public long line;

    public long column;

    public String message;

    public PremiumStatus premiumRequired;
}
