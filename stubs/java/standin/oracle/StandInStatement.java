/*
 * Stand-in for an Oracle database server, for the tests and the example only: a statement that is
 * an OracleStatement or OracleCallableStatement over an H2 statement. It takes a change
 * notification registration, which remembers the queries run with it; named parameters are bound
 * by their order; each other execution is taken as a data change.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeMap;

class StandInStatement implements InvocationHandler
{
	private final StandInDatabase _database;

	private final Statement _h2;

	private final String _sql;

	private final ArrayList<String> _paramNames = new ArrayList<>();

	private final TreeMap<Integer, Object> _params = new TreeMap<>();

	private StandInRegistration _registration;

	private StandInStatement(StandInDatabase database, Statement h2, String sql)
	{
		_database = database;
		_h2 = h2;
		_sql = sql;
	}

	static Object Create(StandInDatabase database, Statement h2, String sql, Class<?> type)
	{
		return Proxy.newProxyInstance(StandInStatement.class.getClassLoader(), new Class<?>[] { type }, new StandInStatement(database, h2, sql));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		Class<?>[] types = method.getParameterTypes();
		if (name.equals("setDatabaseChangeRegistration"))
		{
			_registration = StandInRegistration.Of(args[0]);
			return null;
		}
		if (method.getDeclaringClass() == Object.class)
		{
			return method.invoke(this, args);
		}
		// Names become positions by first use, so they must be set in SQL order. Oracle binds them
		// by name.
		if (types.length > 0 && types[0] == String.class && (name.startsWith("set") || name.equals("registerOutParameter")))
		{
			if (!_paramNames.contains(args[0]))
			{
				_paramNames.add((String) args[0]);
			}
			args[0] = _paramNames.indexOf(args[0]) + 1;
			types = types.clone();
			types[0] = int.class;
			if (name.startsWith("set"))
			{
				_params.put((Integer) args[0], args[1]);
			}
		}
		Object result;
		try
		{
			result = CallableStatement.class.getMethod(name, types).invoke(_h2, args);
		}
		catch (NoSuchMethodException e)
		{
			throw new UnsupportedOperationException(name);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
		if (name.equals("executeQuery") && _registration != null)
		{
			_registration.Remember(_sql != null ? _sql : (String) args[0], new TreeMap<>(_params));
		}
		else if (name.startsWith("execute") && !name.equals("executeQuery"))
		{
			_database.DataChanged();
		}
		return result;
	}
}
