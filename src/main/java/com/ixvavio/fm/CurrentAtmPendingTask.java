/*
 * Task record from a server poll or the saved state file; JSON reading ignores unknown fields, and
 * writing omits default values.
 */
package com.ixvavio.fm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentAtmPendingTask
{
    public Integer tid;
    public Integer aid;
    public String  taskKind;
    public String  kb;
}
