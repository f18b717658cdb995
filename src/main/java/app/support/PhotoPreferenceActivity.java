package app.support;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link android.preference.PreferenceActivity} which implements and proxies the necessary calls
 * to be used with support actionbar.
 */
public abstract class PhotoPreferenceActivity extends PreferenceActivity
{
	public b.b.k.l delegate;

	/**
	 * Created on first use, so every proxied call shares the same delegate instance, including
	 * calls made before onCreate.
	 */
	public final b.b.k.l getDelegate()
	{
		if( delegate == null )
			delegate = b.b.k.l.d( this, null );
		return delegate;
	}

	public void addContentView( View view, ViewGroup.LayoutParams params )
	{
		getDelegate().c( view, params );
	}

	public MenuInflater getMenuInflater()
	{
		return getDelegate().f();
	}

	public void invalidateOptionsMenu()
	{
		getDelegate().h();
	}

	@Override public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		getDelegate().i( newConfig );
	}

	/**
	 * The delegate receives the create steps before super.onCreate runs, while onDestroy and
	 * onStop reach it only after super.
	 */
	@Override public void onCreate( Bundle savedInstanceState )
	{
		getDelegate().g();
		getDelegate().j( savedInstanceState );
		super.onCreate( savedInstanceState );
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		getDelegate().k();
	}

	@Override public void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
		( ( b.b.k.m ) getDelegate() ).C();
	}

	@Override public void onPostResume()
	{
		super.onPostResume();
		b.b.k.m delegateImpl = ( b.b.k.m ) getDelegate();
		delegateImpl.J();
		b.b.k.a_2 ab = delegateImpl.i;
		if( ab != null )
			ab.u( true );
	}

	@Override public void onStop()
	{
		super.onStop();
		getDelegate().l();
	}

	@Override public void onTitleChanged( CharSequence title, int color )
	{
		super.onTitleChanged( title, color );
		getDelegate().r( title );
	}

	/**
	 * Content views go only through the delegate; PreferenceActivity.setContentView is never
	 * called.
	 */
	@Override public void setContentView( int i )
	{
		getDelegate().o( i );
	}

	@Override public void setContentView( View view )
	{
		getDelegate().p( view );
	}

	@Override public void setContentView( View view, ViewGroup.LayoutParams layoutParams )
	{
		getDelegate().q( view, layoutParams );
	}
}
