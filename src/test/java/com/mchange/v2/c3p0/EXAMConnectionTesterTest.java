/*
 * Tests a c3p0 pool that uses EXAMConnectionTester as its connection tester. Each test builds a
 * fresh pool with the tester chosen by class name and closes it afterwards. Two tests go through
 * the pool's checkout. The others call the tester's status methods directly, with built
 * SQLExceptions and with connections opened straight from the driver on the same in-memory
 * database.
 */
package com.mchange.v2.c3p0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pool's settings come from src/test/resources/c3p0-config.xml: one connection to an
 * in-memory HSQLDB database, tested on checkout, and the test table "ExamTest". All tests share
 * that database, since the tester remembers in a static flag that the table is there.
 */
public class EXAMConnectionTesterTest
{
	private ComboPooledDataSource pool;

	@Before
	public void openPool() throws PropertyVetoException
	{
		pool = new ComboPooledDataSource();
		pool.setConnectionTesterClassName( EXAMConnectionTester.class.getName() );
	}

	@After
	public void closePool()
	{ pool.close(); }

	@Test
	public void checkoutPassesTheTestAndCreatesTheConfiguredTable() throws SQLException
	{
		try (Connection c = pool.getConnection())
		{
			// HSQLDB stores unquoted names in upper case, so the table is looked up as EXAMTEST in
			// schema PUBLIC.
			ResultSet rs = c.getMetaData().getTables( null, "PUBLIC", "EXAMTEST", null );
			assertTrue( "test table ExamTest exists", rs.next() );
		}
	}

	@Test
	public void failingClientSqlIsRecheckedAndKeepsTheConnection() throws SQLException
	{
		Object session;
		try (Connection c = pool.getConnection())
		{
			// The session id tells connections apart: with a single pooled connection, the same id
			// after the failed query shows the connection was not discarded.
			session = sessionId( c );
			try
			{
				// The error comes from the client's SQL, not from the link, so the connection is
				// expected to survive it.
				c.createStatement().executeQuery( "SELECT * FROM no_such_table" );
				fail( "the query should fail" );
			}
			catch (SQLException expected) {}
		}
		try (Connection c = pool.getConnection())
		{ assertEquals( "the pool hands out the same connection", session, sessionId( c ) ); }
	}

	private static Object sessionId(Connection c) throws SQLException
	{
		ResultSet rs = c.createStatement().executeQuery( "CALL SESSION_ID()" );
		rs.next();
		return rs.getObject( 1 );
	}

	@Test
	public void errorPaths() throws SQLException
	{
		EXAMConnectionTester tester = new EXAMConnectionTester();
		// SQL state class 08 covers connection exceptions, and each of these codes must mark the
		// whole database invalid.
		for (String state : new String[]{"08001", "08003", "08006", "08007"})
			assertEquals( state, ConnectionTester.DATABASE_IS_INVALID,
				tester.statusOnException( null, new SQLException( "gone", state ), null, null ) );

		// The one-slot array receives the throwable the tester reports as the cause.
		Throwable[] holder = new Throwable[1];
		RuntimeException notSql = new RuntimeException( "not SQL" );
		// An exception that is not an SQLException marks only this connection invalid, and it is
		// handed back through holder.
		assertEquals( ConnectionTester.CONNECTION_IS_INVALID, tester.statusOnException( null, notSql, null, holder ) );
		assertSame( notSql, holder[0] );

		// A check on a closed connection must fail with SQL state 08003, connection does not
		// exist.
		Connection closed = DriverManager.getConnection( "jdbc:hsqldb:mem:exam", "SA", "" );
		closed.close();
		assertEquals( ConnectionTester.DATABASE_IS_INVALID, tester.activeCheckConnection( closed, null, holder ) );
		assertEquals( "08003", ((SQLException) holder[0]).getSQLState() );
	}

	@Test
	public void connectionsCheckedAtOnceBeforeTheTableExistsAllPass() throws Exception
	{
		EXAMConnectionTester tester = new EXAMConnectionTester();
		CyclicBarrier start = new CyclicBarrier( 8 );
		ExecutorService threads = Executors.newFixedThreadPool( 8 );
		// the race shows in only some rounds, so the table is dropped and checked for many times
		for (int round = 0; round < 100; round++)
		{
			// Dropping the table starts each round before the table exists.
			try (Connection c = DriverManager.getConnection( "jdbc:hsqldb:mem:exam", "SA", "" ))
			{ c.createStatement().execute( "DROP TABLE ExamTest IF EXISTS" ); }
			List<Future<Integer>> results = new ArrayList<>();
			for (int i = 0; i < 8; i++)
				results.add( threads.submit( () -> {
					try (Connection c = DriverManager.getConnection( "jdbc:hsqldb:mem:exam", "SA", "" ))
					{
						// The barrier holds each task until all eight have opened their
						// connections, so their checks overlap.
						start.await();
						// Each check sees a client error, and every one of the eight must still
						// report CONNECTION_IS_OKAY.
						return tester.statusOnException( c, new SQLException( "client error" ), null, null );
					}
				} ) );
			for (Future<Integer> result : results)
				assertEquals( ConnectionTester.CONNECTION_IS_OKAY, (int) result.get() );
		}
		threads.shutdown();
	}
}
