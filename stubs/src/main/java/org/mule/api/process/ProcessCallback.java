/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.process;

import java.util.List;

public interface ProcessCallback<P, O> {

    P process(O object) throws Exception;

    List<Class> getManagedExceptions();

    boolean isProtected();

}
