/*
 * Base implementation of the module contract that answers every query with an empty collection,
 * priority 0 and empty init and start hooks, so a subclass overrides only what it contributes.
 * register stores the given AppConfig in the public app field, and the class's simple name serves
 * as both module name and string form.
 */
package com.belroren.mcommons.module;

import c.k.c.modules.MCommonsModule;
import app.base.ui.AppConfig;
import app.comm.session.BaseSource;
import app.comm.session.TableSchema;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractMCommonsModule implements MCommonsModule
{
    /**
     * Stays null until register is called.
     */
    public AppConfig app;

    @Override
    public Collection<String> getPermissions()
    {
        return Collections.emptySet();
    }

    @Override
    public List<TableSchema> getTaskList()
    {
        return Collections.emptyList();
    }

    @Override
    public List<BaseSource> getStepList()
    {
        return Collections.emptyList();
    }

    @Override
    public void register(AppConfig appConfig)
    {
        this.app = appConfig;
    }

    @Override
    public Collection<String> getNames(boolean forAuth)
    {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getTerms()
    {
        return Collections.emptySet();
    }

    public String getModuleName()
    {
        // Uses the simple class name, so an anonymous subclass yields an empty name.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        return this.getModuleName();
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public void init()
    {
    }

    @Override
    public void start()
    {
    }
}
