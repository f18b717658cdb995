/*
 * Routes this PreferenceActivity's content-view, menu-inflater, title and lifecycle calls through
 * a single AppCompatDelegate. Every override reaches it through getDelegate(), which builds the
 * delegate on first use and reuses it afterwards. onCreate installs the view factory and creates
 * the delegate before the framework's own onCreate runs, while every other lifecycle override
 * calls super first and then forwards to the delegate.
 */
package app.support;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link android.preference.PreferenceActivity} which implements and proxies the necessary calls
 * to be used with support actionbar.
 */
public abstract class PhotoPreferenceActivity extends PreferenceActivity
{
	/**
	 * Stays null until the first getDelegate() call, which creates it; later calls return this
	 * same instance.
	 */
	public AppCompatDelegate delegate;

	public final AppCompatDelegate getDelegate()
	{
		if( delegate == null )
			delegate = AppCompatDelegate.create( this, null );
		return delegate;
	}

	public void addContentView( View view, ViewGroup.LayoutParams params )
	{
		getDelegate().addContentView( view, params );
	}

	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	public void invalidateOptionsMenu()
	{
		getDelegate().invalidateOptionsMenu();
	}

	@Override public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		getDelegate().onConfigurationChanged( newConfig );
	}

	@Override public void onCreate( Bundle savedInstanceState )
	{
		// installViewFactory has to come before super.onCreate so the delegate's inflater factory
		// is in place before the framework inflates any views.
		getDelegate().installViewFactory();
		getDelegate().onCreate( savedInstanceState );
		super.onCreate( savedInstanceState );
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override public void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
		getDelegate().onPostCreate( savedInstanceState );
	}

	@Override public void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override public void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override public void onTitleChanged( CharSequence title, int color )
	{
		super.onTitleChanged( title, color );
		// The delegate gets the new title as well, so the AppCompat action bar shows it; the
		// colour argument goes only to super.
		getDelegate().setTitle( title );
	}

	@Override public void setContentView( int i )
	{
		// Content goes into the delegate's decor, below the action bar it supplies; super is not
		// called.
		getDelegate().setContentView( i );
	}

	@Override public void setContentView( View view )
	{
		getDelegate().setContentView( view );
	}

	@Override public void setContentView( View view, ViewGroup.LayoutParams layoutParams )
	{
		getDelegate().setContentView( view, layoutParams );
	}
}
