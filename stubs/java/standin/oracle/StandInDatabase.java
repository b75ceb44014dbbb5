/*
 * Stand-in for an Oracle database server, for the tests and the example only: one database, kept
 * in an in-memory H2 database in Oracle mode, with the change notification registrations that
 * watch it. After each statement that changes data, every live registration runs its remembered
 * queries again.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.dcn.DatabaseChangeRegistration;

class StandInDatabase
{
	private final String _url;

	private final Connection _watcher;

	private final ArrayList<StandInRegistration> _registrations = new ArrayList<>();

	StandInDatabase(String name) throws SQLException
	{
		_url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		_watcher = DriverManager.getConnection(_url);
	}

	Connection Connect() throws SQLException
	{
		return StandInConnection.Create(this, DriverManager.getConnection(_url));
	}

	synchronized DatabaseChangeRegistration Register()
	{
		StandInRegistration registration = new StandInRegistration(_watcher);
		_registrations.add(registration);
		return registration.getProxy();
	}

	synchronized void Unregister(DatabaseChangeRegistration registration)
	{
		_registrations.remove(StandInRegistration.Of(registration));
	}

	/**
	 * Listeners run on the changing thread before it returns. Oracle sends notifications
	 * asynchronously.
	 */
	synchronized void DataChanged() throws SQLException
	{
		for (StandInRegistration registration : _registrations)
		{
			registration.Check();
		}
	}
}
