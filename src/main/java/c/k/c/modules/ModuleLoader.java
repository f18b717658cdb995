/*
 * loadModules reads this package's manifest meta-data and passes every key whose value is the
 * string MCommonsModule to loadModule, then sorts the resulting modules with ModuleComparator.
 * loadModule creates each module by reflection. Any class that cannot be found, instantiated or
 * cast aborts the whole load with an unchecked exception rather than being skipped.
 */
package c.k.c.modules;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads mCommons modules that are defined in the application manifest.
 * Each module is declared as a meta-data entry whose name is the implementation class name
 * and whose value is "MCommonsModule".
 * The loaded modules are sorted by descending priority.
 */
public final class ModuleLoader
{
	public final Context context;

	public ModuleLoader( final Context context )
	{
		this.context = context;
	}

	public static class ModuleComparator implements Comparator< MCommonsModule >
	{
		public int compare( final MCommonsModule moduleA, final MCommonsModule moduleB )
		{
			// B minus A puts higher priorities first: with A at 5 and B at 2 the result is -3, so
			// A sorts earlier. Equal priorities give 0 and, since Collections.sort is stable,
			// those modules keep the order in which the meta-data keys were iterated.
			return moduleB.getPriority() - moduleA.getPriority();
		}

		/**
		 * The comparator holds no state, so any two ModuleComparator instances are equal, and
		 * hashCode agrees with that.
		 */
		@Override public boolean equals( final Object obj )
		{
			return obj != null && ModuleComparator.class.equals( obj.getClass() );
		}

		@Override public int hashCode()
		{
			return ModuleComparator.class.hashCode();
		}
	}

	public static MCommonsModule loadModule( final String name )
	{
		final Class< ? > clazz;
		try
		{
			// The meta-data key itself is used as the fully qualified class name.
			clazz = Class.forName( name );
		}
		catch( ClassNotFoundException e )
		{
			throw new IllegalArgumentException( "Unable to find MCommonsModule implementation", e );
		}

		Object module;
		try
		{
			// This needs an accessible no-argument constructor; otherwise the reflective failure
			// is rethrown as a RuntimeException naming the class.
			module = clazz.newInstance();
		}
		catch( InstantiationException e )
		{
			throw new RuntimeException( "Unable to instantiate MCommonsModule implementation for " + clazz, e );
		}
		catch( IllegalAccessException e )
		{
			throw new RuntimeException( "Unable to instantiate MCommonsModule implementation for " + clazz, e );
		}

		// The type check happens only after the object is created, so a listed class that is not a
		// module is still instantiated once before it is rejected.
		if( !( module instanceof MCommonsModule ) )
			throw new RuntimeException( "Expected instanceof MCommonsModule, but found: " + module );

		return ( MCommonsModule ) module;
	}


	public List< MCommonsModule > loadModules()
	{
		Logger.isDebugEnabled();

		final ApplicationInfo appInfo;
		final List< MCommonsModule > modules = new ArrayList<>();
		try
		{
			appInfo = context.getPackageManager()
				.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
			// A manifest with no meta-data at all yields an immutable empty list.
			if( appInfo.metaData == null )
				return Collections.emptyList();

			for( final String key : appInfo.metaData.keySet() )
			{
				// The literal comes first in equals, so keys whose value is null or not a string
				// just fail to match.
				if( "MCommonsModule".equals( appInfo.metaData.get( key ) ) )
				{
					final MCommonsModule module = loadModule( key );
					modules.add( module );
				}
			}
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new RuntimeException( "Unable to find metadata to parse mCommons module", e );
		}

		Collections.sort( modules, new ModuleComparator() );

		final String message = "Finished loading mCommons modules " + modules;
		return modules;
	}
}
