/*
 * Jackson-mapped advice attached to a validation requirement; JSON properties without a matching
 * field are skipped.
 */
package com.codegym.plugin.dto.task.validation;

import com.codegym.plugin.dto.task.PremiumStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Recommendation {
    public String description;
    public String teacher;
    public PremiumStatus premiumRequired;
}
