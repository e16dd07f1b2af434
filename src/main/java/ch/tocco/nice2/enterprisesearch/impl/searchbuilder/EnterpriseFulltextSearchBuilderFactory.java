/*
 * Creates EnterpriseFulltextSearchBuilder instances that share one ordered list of input
 * modifiers. Each builder also gets a fresh fallback builder from the SQL factory. setModifiers
 * fills the list, and fulltext passes the list itself rather than a copy, so modifiers added later
 * also reach builders already handed out.
 */
package ch.tocco.nice2.enterprisesearch.impl.searchbuilder;

import ch.tocco.nice2.model.search.FulltextSearchBuilder;
import ch.tocco.nice2.model.search.FulltextSearchBuilderFactory;
import ch.tocco.nice2.model.search.SqlFulltextSearchBuilderFactory;
import ch.tocco.nice2.toolbox.container.ContainerUtils;
import ch.tocco.nice2.toolbox.container.OrderableContribution;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class EnterpriseFulltextSearchBuilderFactory implements FulltextSearchBuilderFactory {

	@Nonnull
	private final Logger logger;

	private final SqlFulltextSearchBuilderFactory sqlsearchFactory;

	@Nonnull
	protected final List<Contribution> modifiers = Lists.newArrayList();


	public EnterpriseFulltextSearchBuilderFactory(@Nonnull Logger logger,
			SqlFulltextSearchBuilderFactory sqlsearchFactory) {
		this.logger = logger;
		this.sqlsearchFactory = sqlsearchFactory;
	}

	/**
	 * Appends the contributions in the order ContainerUtils.order returns; repeated calls
	 * accumulate.
	 */
	public void setModifiers(@Nonnull List<Contribution> processors) {
		List<Contribution> ordered = ContainerUtils.order(logger, processors, "modifier");
		this.modifiers.addAll(ordered);
	}

	@NotNull
	@Override
	public FulltextSearchBuilder fulltext() {
		// A new builder per call, each with its own fallback from sqlsearchFactory.fulltext().
		return new EnterpriseFulltextSearchBuilder(this.modifiers, logger, sqlsearchFactory.fulltext());
	}

	/**
	 * Pairs a modifier with ordering data from OrderableContribution; getModifier returns null
	 * until setModifier has been called.
	 */
	public static class Contribution extends OrderableContribution {

		@Nonnull
		private FulltextSearchBuilderModifier modifier;


		@Nonnull
		public FulltextSearchBuilderModifier getModifier() {
			return modifier;
		}

		public void setModifier(@Nonnull FulltextSearchBuilderModifier modifier) {
			this.modifier = modifier;
		}
	}
}
