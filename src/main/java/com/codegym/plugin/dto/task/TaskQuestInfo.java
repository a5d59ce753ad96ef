/*
 * Identifies the quest a task belongs to by id, key and title, with level and lesson numbers;
 * unknown JSON properties are ignored.
 */
package com.codegym.plugin.dto.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskQuestInfo {
    public Integer id;

    public String key;

    public String title;

    public Integer level;

    public Integer lesson;
}
