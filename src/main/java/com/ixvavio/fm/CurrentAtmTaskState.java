/*
 * JSON record of a task's status, kind, offset and delay in seconds; unknown fields are ignored
 * and defaults are omitted.
 */
package com.ixvavio.fm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentAtmTaskState
{
    public String taskAtmStatus;
    public String taskKind;
    public long   offset;
    public int    delaySec;
}
