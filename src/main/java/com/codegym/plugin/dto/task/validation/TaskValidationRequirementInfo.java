/*
 * Outcome of one validation requirement with optional advice; Jackson fills the public fields and
 * ignores any unmatched JSON property.
 */
package com.codegym.plugin.dto.task.validation;

import com.codegym.plugin.dto.task.PremiumStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskValidationRequirementInfo {
    public TaskValidationRequirementStatus status;
    public String description;
    public Recommendation recommendation;
    public PremiumStatus premiumRequired;
}
