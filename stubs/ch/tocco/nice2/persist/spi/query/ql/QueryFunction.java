// Stand-in for the host application: a function of the query language, replaced at compile time.
package ch.tocco.nice2.persist.spi.query.ql;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.conditionals.tree.processing.Cursor;
import ch.tocco.nice2.persist.model.EntityModel;

public interface QueryFunction {
    String getName();

    /** The node that replaces the call. */
    Node postCompile(Cursor cursor, FuncallNode functionRoot, EntityModel entityModel) throws Exception;
}
