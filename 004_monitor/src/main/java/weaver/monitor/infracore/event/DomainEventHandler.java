/*
 * Makes each domain event handler a Spring listener for one event type.
 */
package weaver.monitor.infracore.event;

import org.springframework.context.ApplicationListener;

public interface DomainEventHandler<T extends DomainEvent> extends ApplicationListener<T> {
}
