/*
 * Publishes domain events to registered handlers through a single post/register contract.
 */
package weaver.monitor.infracore.event;

public interface DomainEventBus {

    public void post(DomainEvent event);

    public void register(DomainEventHandler handler);
}
