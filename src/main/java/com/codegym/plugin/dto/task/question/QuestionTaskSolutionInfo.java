/*
 * Bundles what a question shows about a solution: the condition HTML, the user's files as a
 * TaskTemplateInfo, and the status of each validation requirement.
 */
package com.codegym.plugin.dto.task.question;

import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.dto.task.validation.TaskValidationRequirementInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionTaskSolutionInfo {
    public String conditionHtml;

    public TaskTemplateInfo userSolution;

    public TaskValidationRequirementInfo[] requirementsStatuses;
}
