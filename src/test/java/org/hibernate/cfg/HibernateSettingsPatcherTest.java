/*
 * Tests HibernateSettingsPatcher, whose static setters change fields of an already built Hibernate
 * Settings object; each test checks that the getter then returns the new value. Settings are built
 * fresh for each test from an in-memory HSQLDB configuration.
 */
package org.hibernate.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.hibernate.cache.CacheProvider;
import org.hibernate.cache.HashtableCacheProvider;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.UserSuppliedConnectionProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HibernateSettingsPatcherTest
{
	private Settings settings;
	private ConnectionProvider builtProvider;

	@Before
	public void buildSettings()
	{
		settings = new Configuration()
			.setProperty( Environment.DIALECT, "org.hibernate.dialect.HSQLDialect" )
			.setProperty( Environment.DRIVER, "org.hsqldb.jdbc.JDBCDriver" )
			.setProperty( Environment.URL, "jdbc:hsqldb:mem:hibernate" )
			.setProperty( Environment.USER, "SA" )
			.buildSettings();
		// Saved apart from settings because setsTheConnectionProvider replaces the provider there,
		// and the one built here is still the one to close.
		builtProvider = settings.getConnectionProvider();
	}

	@After
	public void closeProvider()
	{ builtProvider.close(); }

	@Test
	public void setsTheConnectionProvider()
	{
		ConnectionProvider provider = new UserSuppliedConnectionProvider();
		HibernateSettingsPatcher.setConnectionProvider( settings, provider );
		assertSame( provider, settings.getConnectionProvider() );
	}

	@Test
	public void setsTheCacheSettings()
	{
		// Each value is the opposite of the built one, so the assertions pass only if the setter
		// really changed it.
		boolean cacheOn = ! settings.isSecondLevelCacheEnabled();
		boolean minimalPuts = ! settings.isMinimalPutsEnabled();
		CacheProvider cacheProvider = new HashtableCacheProvider();

		HibernateSettingsPatcher.setSecondLevelCacheEnabled( settings, cacheOn );
		HibernateSettingsPatcher.setCacheProvider( settings, cacheProvider );
		HibernateSettingsPatcher.setMinimalPutsEnabled( settings, minimalPuts );

		assertEquals( cacheOn, settings.isSecondLevelCacheEnabled() );
		assertSame( cacheProvider, settings.getCacheProvider() );
		assertEquals( minimalPuts, settings.isMinimalPutsEnabled() );
	}
}
