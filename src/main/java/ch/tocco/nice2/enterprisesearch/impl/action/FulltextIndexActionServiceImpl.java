/*
 * Adapts the fulltext index service for user-triggered actions by passing each call straight
 * through to it; only the per-entity check adds behaviour, turning a negative consistency result
 * into an exception.
 */
package ch.tocco.nice2.enterprisesearch.impl.action;

import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.netui.dwr.TextresourceInformationException;

import javax.annotation.Nonnull;

public class FulltextIndexActionServiceImpl implements FulltextIndexActionService {

	@Nonnull
	private final FulltextIndexService fulltextIndexService;

    public FulltextIndexActionServiceImpl(@Nonnull FulltextIndexService fulltextIndexService) {
        this.fulltextIndexService = fulltextIndexService;
    }

	@Override
	public void runCompleteIndexing() {
		fulltextIndexService.runCompleteIndexing();
	}

	@Override
	public void runIndexingForEntity(@Nonnull String entityName) {
		fulltextIndexService.runIndexingForEntity(entityName);
	}

	@Override
	public void runCompleteIndexCheck() {
		fulltextIndexService.runCompleteIndexCheck();
	}

	@Override
	public void checkIndexForEntity(@Nonnull String entityName) {
		boolean isConsistent = fulltextIndexService.checkIndexForEntity(entityName);
		// An inconsistent index is reported by throwing an exception that carries a text resource
		// key, so the caller can show the localized failure message; a consistent result returns
		// normally with no message.
		if (!isConsistent) {
			throw new TextresourceInformationException("actions.fulltextIndexEntityCheckAction.failure");
		}
	}

	@Override
	public void truncateIndex() {
		fulltextIndexService.truncateIndex();
	}

	@Override
	public void fixIndex() {
		fulltextIndexService.fixIndex();
	}

}
