/*
 * JSON request body with a status and a message; unknown fields are ignored and null fields are
 * omitted.
 */
package com.ixvavio.fm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentAtmTaskStateRq
{
    public String status;
    public String message;
}
