/*
 * Checks pooled JDBC connections by running a SELECT against a one-column test table, and turns
 * the outcome into the tester's status codes. The table name is fixed once, when the class loads.
 * The first check creates the table if database metadata does not list it, and a shared volatile
 * flag then skips that step for later checks. activeCheckConnection initializes and then queries,
 * and any SQLException is sorted by its SQLState. statusOnException returns the database-invalid
 * code for those same states; otherwise it clears the flag and runs a fresh active check, so a
 * dropped table is created again.
 */
package com.mchange.v2.c3p0;

import com.mchange.v1.db.sql.ResultSetUtils;
import com.mchange.v1.db.sql.StatementUtils;
import com.mchange.v2.c3p0.cfg.C3P0Config;
import com.mchange.v2.log.MLevel;
import com.mchange.v2.log.MLog;
import com.mchange.v2.log.MLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests whether connections are valid by querying a test table.
 * The table is "cpt" unless the user property "examConnectionTesterTable" names another
 * (the configured name is lowercased). If the table does not exist, it is created on first use.
 * <br>
 * The table has one CHAR(1) column.
 * <br>
 * Connections whose test fails with an SQLException whose SQLState indicates that the
 * database is invalid cause the whole pool to be reported invalid.
 */
public class EXAMConnectionTester extends AbstractConnectionTester
{
    private static final Class<EXAMConnectionTester> MYCLASS = EXAMConnectionTester.class;
    /**
     * Every instance hashes to this one value, which keeps hashCode consistent with equals, where
     * all instances of exactly this class are equal.
     */
    private static final int HASH_CODE = MYCLASS.getName().hashCode();

    private static final MLogger LOG = MLog.getLogger( MYCLASS );

    /**
     * Limits the metadata lookup to ordinary tables, so a view with the same name does not count
     * as the test table.
     */
    private static final String[] TABLE_TYPE = new String[]{"TABLE"};

    private static final long serialVersionUID = 5760537099230371416L;

    static
    {
    	// Assigned here before its declaration below; that declaration has no initializer, so this
    	// value is not overwritten. A configured name such as "MyTest" becomes "mytest".
    	table = "cpt";
    	String configuredTable = C3P0Config.getUnspecifiedUserProperty("examConnectionTesterTable" , null);
        if (configuredTable != null)
        {
        	table = configuredTable.toLowerCase();
        }
    }
	
    /**
     * Shared by all instances, and volatile so that a flag set by one thread's initialize is seen
     * by checks in other threads without taking the lock.
     */
    private static volatile boolean  initialized = false;
    private static boolean debug = false;
    private static String table;

    public int activeCheckConnection(Connection c, String preferredTestQuery, Throwable[] rootCauseOutParamHolder)
    {
		try
		{
			// The flag is read outside the lock, so two threads may both call initialize; the lock
			// makes them run one at a time, and each call checks again whether the table exists
			// before creating it.
			if (! isInitialized()) initialize( c );		
		
			if (! queryTable( c ))
		    	return CONNECTION_IS_INVALID;			

			return CONNECTION_IS_OKAY;
	    }
		catch ( SQLException e )
		{
		    if (debug && LOG.isLoggable( MLevel.FINE ))
			{
			    String msg = "Connection " + c + " failed Connection test with an Exception!";
				LOG.log( MLevel.FINE, msg, e );
			}
			if (rootCauseOutParamHolder != null)
				rootCauseOutParamHolder[0] = e;
		    
		    // an SQLState showing that the database itself is unusable invalidates the whole pool
		    String state = e.getSQLState();

		    // getSQLState may return null, which this set never contains, so such a failure counts
		    // only against this connection.
		    if (INVALID_DB_STATES.contains( state ))
		    {
		    	if (LOG.isLoggable( MLevel.WARNING ))
		    	{
		    		String msg = 
		    			"SQL State '" + state + "' of Exception which occurred during a Connection test implies that the database " +
		    			"is invalid, and the pool should refill itself with fresh Connections.";
		    		LOG.log( MLevel.WARNING, msg, e );
		    	}

		    	return DATABASE_IS_INVALID;
		    }
		    else
		    	return CONNECTION_IS_INVALID;
		}
		catch (Throwable t)
		{
		    if (debug && LOG.isLoggable( MLevel.FINE ))
			{
			    String msg = "Connection " + c + " failed Connection test with an Exception!";
				LOG.log( MLevel.FINE, msg, t );
			}
			if (rootCauseOutParamHolder != null)
				rootCauseOutParamHolder[0] = t;
		    return CONNECTION_IS_INVALID;
		}
	}

    /**
     * Reports the database invalid if the throwable is an SQLException whose SQLState
     * marks the database as invalid. For other SQLExceptions, the test table is
     * re-initialized and the connection is checked again via activeCheckConnection().
     * Any other Throwable marks the connection invalid.
     */
    public int statusOnException(Connection c, Throwable t, String preferredTestQuery, Throwable[] rootCauseOutParamHolder)
    {
    	try
    	{
	    	if (t instanceof SQLException)
	    	{
	    		String state = ((SQLException) t).getSQLState();
	    		
	    		if (INVALID_DB_STATES.contains( state ))
	    		{
	    			if (LOG.isLoggable( MLevel.WARNING ))
	    			{
	    				String msg = 
	    					"SQL State '" + state + "' of Exception tested by statusOnException() implies that the database " +
	    					"is invalid, and the pool should refill itself with fresh Connections.";
	    				LOG.log( MLevel.WARNING, msg, t );
	    			}
	    			return DATABASE_IS_INVALID;
	    		}

	    		// Clearing the shared flag makes the next check look up the table again, and
	    		// create it if it was dropped, before this connection is tested.
	    		setInitialized( false );
	            return activeCheckConnection( c, preferredTestQuery, rootCauseOutParamHolder );
	    	}
	    	else
	    	{
	    		if (LOG.isLoggable( MLevel.FINE ))
	    		{
	    			String msg = "Connection test failed because test-provoking Throwable is an unexpected, non-SQLException.";
	    			LOG.log( MLevel.FINE, msg, t );
	    		}
	    		if (rootCauseOutParamHolder != null)
	    			rootCauseOutParamHolder[0] = t;
	    		return CONNECTION_IS_INVALID;
	    	}
    	}
		catch (Exception e)
		{
		    if (debug && LOG.isLoggable( MLevel.FINE ))
			{
			    String msg = "Connection " + c + " failed Connection test with an Exception!";
				LOG.log( MLevel.FINE, msg, e );
			}
			if (rootCauseOutParamHolder != null)
				rootCauseOutParamHolder[0] = e;
		    return CONNECTION_IS_INVALID;
		}
	}

    public boolean isInitialized()
    { return initialized; }

    private static void setInitialized(boolean initialized)
    { EXAMConnectionTester.initialized = initialized; }

    private static synchronized void initialize(Connection c) throws SQLException
    {
    	Statement stmt = null;
    	
        try
        {
		    if (! doesTableExist( c ))
		    {
		    	stmt = c.createStatement();
		    	
		    	// With table "cpt" and no catalog this runs CREATE TABLE cpt (A CHAR(1)); with
		    	// catalog "db" the name becomes db.cpt.
		    	String statementString = "CREATE TABLE " + table + " (A CHAR(1))";
		    	String catalog = c.getCatalog();
		    	if (catalog != null)
		    	    statementString = "CREATE TABLE "+catalog+"."+table+" (A CHAR(1))";
		    	
		    	stmt.execute(statementString);
	        }
		    
			// Reached only if the lookup and any create did not throw; on failure the flag stays
			// false and the next check tries again.
			setInitialized( true );
		}
        finally
        { StatementUtils.attemptClose(stmt); }
    }

    private static boolean doesTableExist(Connection c) throws SQLException
    {
    	ResultSet rs = null;

    	try
    	{
	    	rs = c.getMetaData().getTables( c.getCatalog(), c.getCatalog(), table, TABLE_TYPE );
	    	if (rs.next()) return true;
	    	
	    	// Closed here because rs is reassigned below and the finally block closes only the
	    	// last result set.
	    	ResultSetUtils.attemptClose(rs);
	    	// A second lookup in upper case finds the table in databases that store unquoted names
	    	// that way, so cpt is found as CPT.
	    	rs = c.getMetaData().getTables( c.getCatalog(), c.getCatalog(), table.toUpperCase(), TABLE_TYPE );
	    	if (rs.next()) return true;
	    	
	    	return false;
    	}
    	finally
    	{ ResultSetUtils.attemptClose( rs ); }
    }
	
    private static boolean queryTable(Connection c) throws SQLException
    {
    	ResultSet rs = null;
    	Statement stmt = null;
    	
    	try
    	{
        	stmt = c.createStatement();
	    	String statementString = "SELECT * FROM "+table;
	    	String catalog = c.getCatalog();
	    	if (catalog != null)
	    	    statementString = "SELECT * FROM "+catalog+"."+table;
	    	
	    	// Rows are never read and the result set is closed at once; only whether the statement
	    	// ran matters, so an empty table still passes.
	    	rs =	stmt.executeQuery(statementString);
        }
    	finally
    	{
    		ResultSetUtils.attemptClose( rs );
    		StatementUtils.attemptClose( stmt );
    	}
    	return true;
	}

    public boolean equals(Object o)
    {
        // Compares exact classes, so a subclass instance never equals one of this class, while any
        // two instances of exactly this class are equal.
        if (o == null || o.getClass() != MYCLASS)
		    return false;
		else
		    return true;
    }

    public int hashCode()
    { return HASH_CODE; }

    private static final Set<String> INVALID_DB_STATES;
	
	static
	{
		// SQL states signalling that the connection or database is unusable
		Set<String> set = new HashSet<String>();
		
		// A state missing from this set yields CONNECTION_IS_INVALID instead of
		// DATABASE_IS_INVALID in both status methods.
		set.add( "08001" );
		set.add( "08007" );
		set.add( "08006" );
		set.add( "08003" );
		
		INVALID_DB_STATES = Collections.unmodifiableSet( set );
	}
}
