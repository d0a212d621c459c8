/*
 * Static helpers that set the connection provider, the second-level cache flag, the cache provider
 * and the minimal-puts flag on a Hibernate Settings object, each passing its argument straight to
 * the matching setter.
 */
package org.hibernate.cfg;

import org.hibernate.cache.CacheProvider;
import org.hibernate.connection.ConnectionProvider;

public class HibernateSettingsPatcher
{
	/**
	 * A private constructor, so the class is used only through its static methods.
	 */
	private HibernateSettingsPatcher() {}
		
	public static void setConnectionProvider(Settings settings, ConnectionProvider provider)
	{ settings.setConnectionProvider( provider ); }
	
	public static void setSecondLevelCacheEnabled(Settings settings, boolean secondLevelCacheEnabled)
	{ settings.setSecondLevelCacheEnabled( secondLevelCacheEnabled ); }
	
	public static void setCacheProvider(Settings settings, CacheProvider cacheProvider)
	{ settings.setCacheProvider( cacheProvider ); }
	
	public static void setMinimalPutsEnabled(Settings settings, boolean minimalPutsEnabled)
	{ settings.setMinimalPutsEnabled( minimalPutsEnabled );}
}
