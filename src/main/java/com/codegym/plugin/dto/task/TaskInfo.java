/*
 * Describes one task as read from JSON, including its title, condition text, reward, rating, the
 * user's status, and the quest and teacher it is linked to. Because ignoreUnknown is set on the
 * class, extra JSON properties are skipped instead of failing deserialization. A JarErrorCode can
 * come with it in code.
 */
package com.codegym.plugin.dto.task;

import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.codegym.plugin.dto.teacher.Teacher;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskInfo {
    public Integer id;

    public String key;

    public TaskType type;

    public String pictureUrl;

    public String title;

    public String description;

    public Teacher teacher;

    public Integer reward;

    public Double rating;

    public TaskStatus userStatus;

    public TaskQuestInfo quest;

    public String condition;

    public PremiumStatus premiumRequired;

    public String conditionHtml;

    public JarErrorCode code;
}
