/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.config.i18n;

public class CoreMessages {

    public static String failedToInvoke(String operation) {
        return "Failed to invoke " + operation;
    }

}
