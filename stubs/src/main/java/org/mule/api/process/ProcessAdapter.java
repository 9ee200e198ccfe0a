/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.process;

/**
 * A module object that runs processor callbacks through its template.
 */
public interface ProcessAdapter {

    ProcessTemplate<Object, Object> getProcessTemplate();

}
