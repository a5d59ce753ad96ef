/*
 * Possible outcomes of one validation requirement, one of them gated behind premium access.
 */
package com.codegym.plugin.dto.task.validation;

public enum TaskValidationRequirementStatus {
    UNKNOWN,
    SUCCESS,
    FAILED,
    PREMIUM   //premium requirement
}
