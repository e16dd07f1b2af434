// Stand-in for the host application: a value the client sends back for a form component.
package ch.tocco.nice2.netui.bind.entity;

public interface RebindValue {
    String getComponentId();
}
