/*
 * User profile mapped from JSON with unknown properties ignored; only id, key and level are
 * public, so other classes can read only those three.
 */
package com.codegym.plugin.dto.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {
    public Integer id;
    public String key;
    private String pictureUrl;
    private String displayName;
    private String prefferedLanguage;
    public Integer level;
    private Integer sublevel;
    private Integer blackMatter;
    private String country;
    private String city;
    private String email;
    private String phone;
    private String statusMessage;
}
