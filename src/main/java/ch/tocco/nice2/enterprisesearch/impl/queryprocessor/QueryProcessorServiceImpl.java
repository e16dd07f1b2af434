/*
 * Runs a chain of QueryProcessor contributions over one FulltextSearchQuery. setProcessors stores
 * the contributions in the order ContainerUtils.order returns. process then calls each processor
 * in that order on the same query object, so each one sees the changes made by those before it.
 */
package ch.tocco.nice2.enterprisesearch.impl.queryprocessor;

import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.queryprocessor.QueryProcessor;
import ch.tocco.nice2.toolbox.container.ContainerUtils;
import ch.tocco.nice2.toolbox.container.OrderableContribution;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class QueryProcessorServiceImpl implements QueryProcessorService {

	@Nonnull
	private final Logger logger;


	@Nonnull
	protected final List<Contribution> processors = Lists.newArrayList();

	public QueryProcessorServiceImpl(@Nonnull Logger logger) {
		this.logger = logger;
	}

	/**
	 * Appends rather than replaces, so a second call adds to the processors already held.
	 */
	public void setProcessors(@Nonnull List<QueryProcessorServiceImpl.Contribution> processors) {
		List<Contribution> ordered = ContainerUtils.order(logger, processors, "processor");
		this.processors.addAll(ordered);
	}

	@Override
	public void process(@Nonnull FulltextSearchQuery fulltextSearchQuery) {
		for (Contribution processor : processors) {
			processor.getProcessor().process(fulltextSearchQuery);
		}
	}

	/**
	 * Pairs a QueryProcessor with the ordering data inherited from OrderableContribution;
	 * getProcessor returns null until setProcessor has been called.
	 */
	public static class Contribution extends OrderableContribution {

		@Nonnull
		private QueryProcessor processor;


		@Nonnull
		public QueryProcessor getProcessor() {
			return processor;
		}

		public void setProcessor(@Nonnull QueryProcessor processor) {
			this.processor = processor;
		}
	}
}
