/*
 * Identifies the task that a question refers to by id, key and title, along with its quest key,
 * level, lesson key and number, and task type.
 */
package com.codegym.plugin.dto.task.question;

import com.codegym.plugin.dto.task.TaskType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionTaskInfo {
    public Integer id;

    public String key;

    public String title;

    public String questKey;

    public Integer level;

    public String lessonKey;

    public Integer lesson;

    public TaskType type;
}
