// Stand-in for the ATAK host: the service controller that ATAK 5.x hands to a plug-in's constructor.
package gov.tak.api.plugin;

public interface IServiceController {
    /** The host's service of the given type, or null when the host offers none. */
    <T> T getService(Class<T> type);
}
