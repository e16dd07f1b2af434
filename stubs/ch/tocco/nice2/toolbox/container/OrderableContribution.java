// Stand-in for the host application: a configuration contribution with the order it asks for.
package ch.tocco.nice2.toolbox.container;

public class OrderableContribution {
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
