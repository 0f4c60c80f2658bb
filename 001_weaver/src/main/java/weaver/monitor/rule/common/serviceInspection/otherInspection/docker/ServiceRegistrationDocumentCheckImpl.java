/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.docker;

public class ServiceRegistrationDocumentCheckImpl {
}
