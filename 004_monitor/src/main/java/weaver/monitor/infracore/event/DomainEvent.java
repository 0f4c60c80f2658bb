package weaver.monitor.infracore.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event of the upgrade domain, published through the DomainEventBus to the Spring listeners
 * (DomainEventHandler) of its type.
 */
public abstract class DomainEvent extends ApplicationEvent {

    protected DomainEvent(Object source) {
        super(source);
    }
}
