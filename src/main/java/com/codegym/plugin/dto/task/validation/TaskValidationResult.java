/*
 * Extends the compilation result with the overall validation status, each requirement's outcome
 * and attempt statistics, so one object carries compile and validation data.
 */
package com.codegym.plugin.dto.task.validation;

import com.codegym.plugin.dto.task.compilation.TaskCompilationResult;

public class TaskValidationResult extends TaskCompilationResult  {
    public Boolean validationStatus;
    public TaskValidationRequirementInfo[] validationRequirements;
    public Integer rewardDarkMatter;
    public Integer yourAttempts;
    public Double averageAttempts;
    public Integer youBetterThen;
    public Integer userSolvedCount;
}
