package ch.tocco.nice2.enterprisesearch.impl.startup;

/**
 * The startup task for performing a checks on the enterprise search index in
 * order to make sure, that the index is operating as expected.
 */
public interface FulltextIndexStartup extends Runnable {

	/**
	 * Initializes the startup task by starting tasks to check the fulltext index
	 */
	public void init();

}
