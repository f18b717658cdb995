/*
 * Contract for a module that ModuleLoader creates by reflection and sorts by getPriority, highest
 * first. It also exposes permissions, init/register/start hooks, task and step lists, names chosen
 * by an offline flag, and terminology types.
 */
package c.k.c.modules;

import app.base.ui.AppConfig;
import app.comm.session.BaseSource;
import app.comm.session.TableSchema;

import java.util.Collection;
import java.util.List;

public interface MCommonsModule
{
	int getPriority();

	Collection<String> getPermissions();

	void init();

	List< TableSchema > getTaskList();

	List< BaseSource > getStepList();

	void start();

	void register( AppConfig config );

	Collection< String > getNames( boolean isOffline );

	/**
	 * Terminology types the module needs fetched with the domain terms.
	 */
	Collection< String > getTerms();
}
