/*
 * Describes one question about a task, with its text, timestamps, type, rating, and view and
 * comment counts. It links to the task through taskInfo, and to the user's solution and
 * requirement statuses through taskSolutionInfo. A JarErrorCode can come with it in code.
 */
package com.codegym.plugin.dto.task.question;

import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionFullInfo {
    public Integer id;

    public QuestionTaskInfo taskInfo;

    public String title;

    public String description;

    public String content;

    public Date createTime;

    public Date updateTime;

    public QuestionType type;

    public Double rating;

    public Integer viewsCount;

    public Integer commentsCount;

    public QuestionTaskSolutionInfo taskSolutionInfo;

    public JarErrorCode code;
}
