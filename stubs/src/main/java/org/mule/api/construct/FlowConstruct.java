/* Stand-in for the integration runtime's API: only what this project calls. */
package org.mule.api.construct;

/**
 * The flow a processor belongs to; only its type is used.
 */
public interface FlowConstruct {
}
