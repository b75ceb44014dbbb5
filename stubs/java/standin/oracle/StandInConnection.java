/*
 * Stand-in for an Oracle database server, for the tests and the example only: a connection that is
 * an oracle.jdbc.driver.OracleConnection. Its subclass is made at run time; change notification
 * registration and statements go to the stand-in, the rest of plain JDBC to the H2 connection.
 */
package standin.oracle;

import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.not;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.driver.OracleConnection;

class StandInConnection implements InvocationHandler
{
	private static final Class<? extends OracleConnection> TYPE = new ByteBuddy()
		.subclass(OracleConnection.class)
		.defineField("handler", InvocationHandler.class, Visibility.PUBLIC)
		.method(not(isDeclaredBy(Object.class)))
		.intercept(InvocationHandlerAdapter.toField("handler"))
		.make()
		.load(StandInConnection.class.getClassLoader())
		.getLoaded();

	private final StandInDatabase _database;

	private final Connection _h2;

	private StandInConnection(StandInDatabase database, Connection h2)
	{
		_database = database;
		_h2 = h2;
	}

	static OracleConnection Create(StandInDatabase database, Connection h2) throws SQLException
	{
		try
		{
			OracleConnection connection = TYPE.getConstructor().newInstance();
			TYPE.getField("handler").set(connection, new StandInConnection(database, h2));
			return connection;
		}
		catch (ReflectiveOperationException e)
		{
			throw new SQLException(e);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		int count = args == null ? 0 : args.length;
		switch (method.getName() + "/" + count)
		{
			// The properties argument is ignored here, and the registration returned accepts only
			// addListener, whereas Oracle's driver takes registration options from those
			// properties.
			case "registerDatabaseChangeNotification/1":
				return _database.Register();
			case "unregisterDatabaseChangeNotification/1":
				_database.Unregister((DatabaseChangeRegistration) args[0]);
				return null;
			case "createStatement/0":
				return StandInStatement.Create(_database, _h2.createStatement(), null, OracleStatement.class);
			case "prepareCall/1":
				return StandInStatement.Create(_database, _h2.prepareCall((String) args[0]), (String) args[0], OracleCallableStatement.class);
			// Methods that java.sql.Connection lacks throw UnsupportedOperationException in this
			// stub, where a real OracleConnection implements its Oracle-specific methods.
			default:
				try
				{
					return Connection.class.getMethod(method.getName(), method.getParameterTypes()).invoke(_h2, args);
				}
				catch (NoSuchMethodException e)
				{
					throw new UnsupportedOperationException(method.getName());
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
		}
	}
}
