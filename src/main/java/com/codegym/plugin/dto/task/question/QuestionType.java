/*
 * Names the kind of question, as held in QuestionFullInfo.type.
 */
package com.codegym.plugin.dto.task.question;

public enum QuestionType {
    UNKNOWN, TASK_QUESTION
}
