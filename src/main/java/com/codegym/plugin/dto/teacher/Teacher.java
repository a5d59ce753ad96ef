/*
 * Teacher identifiers; by default Jackson maps a JSON string to the constant with the same name.
 */
package com.codegym.plugin.dto.teacher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Teacher {
    UNKNOWN,
    PROFESSOR,
    LEELA,
    BENDER,
    HERMES,
    ZOIDBERG,
    FRY,
    ZAPP,
    EMY,
    AMIGO,
    DARK_MASTER,
    DARK_GRANDMASTER
}
