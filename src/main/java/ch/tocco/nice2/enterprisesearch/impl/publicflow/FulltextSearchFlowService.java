package ch.tocco.nice2.enterprisesearch.impl.publicflow;

import ch.tocco.nice2.netui.bind.RpcExecutionException;
import ch.tocco.nice2.netui.bind.entity.SearchService;
import ch.tocco.nice2.netui.bind.grid.DetailedGridResultData;
import ch.tocco.nice2.persist.PersistException;

import javax.annotation.Nonnull;

/**
 * A service able to handle fulltext search requests of the public flow.
 */
public interface FulltextSearchFlowService {

    /**
     * Default Fulltextsearch.
     *  
     * @param searchParameters the current search Params
     *  
     * @return the Grid Data with the search result.
     *  
     * @throws PersistException Persist exception
     * @throws RpcExecutionException RPC exception
     */
    DetailedGridResultData search(@Nonnull SearchService.SearchParameters searchParameters) throws PersistException, RpcExecutionException;
}
