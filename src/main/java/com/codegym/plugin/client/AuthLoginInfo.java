package com.codegym.plugin.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The functionality for getting auth-info fields from the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AuthLoginInfo {

  /**
   * Filled by Jackson from the server's auth response; any other fields in that response are
   * ignored.
   */
  public String secretKey;
}
