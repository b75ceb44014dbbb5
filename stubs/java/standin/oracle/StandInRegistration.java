/*
 * Stand-in for an Oracle database server, for the tests and the example only: one change
 * notification registration. It keeps its listeners and each query run with it attached, with the
 * query's last result; when a result differs on a check, the listeners get a QUERYCHANGE event.
 */
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.dcn.QueryChangeDescription;
import oracle.jdbc.dcn.TableChangeDescription;

class StandInRegistration implements InvocationHandler
{
	private final Connection _watcher;

	private final DatabaseChangeRegistration _proxy = (DatabaseChangeRegistration) Proxy.newProxyInstance(StandInRegistration.class.getClassLoader(), new Class<?>[] { DatabaseChangeRegistration.class }, this);

	private final List<DatabaseChangeListener> _listeners = new CopyOnWriteArrayList<>();

	private final List<Query> _queries = new ArrayList<>();

	private static class Query
	{
		String _sql;

		Map<Integer, Object> _params;

		List<List<Object>> _result;
	}

	StandInRegistration(Connection watcher)
	{
		_watcher = watcher;
	}

	static StandInRegistration Of(Object registration)
	{
		return (StandInRegistration) Proxy.getInvocationHandler(registration);
	}

	DatabaseChangeRegistration getProxy()
	{
		return _proxy;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "addListener":
				_listeners.add((DatabaseChangeListener) args[0]);
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "StandInRegistration";
			// Every other method throws UnsupportedOperationException, where Oracle's registration
			// also offers removeListener and getRegId.
			default:
				throw new UnsupportedOperationException(method.getName());
		}
	}

	/**
	 * Remembers the query, with its parameters by position, and its current result.
	 */
	synchronized void Remember(String sql, Map<Integer, Object> params) throws SQLException
	{
		Query query = new Query();
		query._sql = sql;
		query._params = params;
		query._result = Run(query);
		_queries.add(query);
	}

	/**
	 * Listeners are called on the thread that ran the changing statement, before that statement
	 * returns, whereas Oracle delivers notifications from the server asynchronously.
	 */
	synchronized void Check() throws SQLException
	{
		boolean changed = false;
		for (Query query : _queries)
		{
			List<List<Object>> result = Run(query);
			if (!result.equals(query._result))
			{
				query._result = result;
				changed = true;
			}
		}
		if (changed)
		{
			for (DatabaseChangeListener listener : _listeners)
			{
				listener.onDatabaseChangeNotification(new QueryChangeEvent(_proxy));
			}
		}
	}

	private List<List<Object>> Run(Query query) throws SQLException
	{
		try (PreparedStatement statement = _watcher.prepareStatement(query._sql))
		{
			for (Map.Entry<Integer, Object> param : query._params.entrySet())
			{
				statement.setObject(param.getKey(), param.getValue());
			}
			List<List<Object>> rows = new ArrayList<>();
			try (ResultSet reader = statement.executeQuery())
			{
				while (reader.next())
				{
					List<Object> row = new ArrayList<>();
					for (int i = 1; i <= reader.getMetaData().getColumnCount(); i++)
					{
						row.add(reader.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/**
	 * The event has empty change descriptions, a registration id of 0 and null names and
	 * transaction ids, where Oracle fills these in from the notification.
	 */
	private static class QueryChangeEvent extends DatabaseChangeEvent
	{
		QueryChangeEvent(Object registration)
		{
			super(registration);
		}

		@Override
		public EventType getEventType()
		{
			return EventType.QUERYCHANGE;
		}

		@Override
		public AdditionalEventType getAdditionalEventType()
		{
			return AdditionalEventType.NONE;
		}

		@Override
		public TableChangeDescription[] getTableChangeDescription()
		{
			return new TableChangeDescription[0];
		}

		@Override
		public QueryChangeDescription[] getQueryChangeDescription()
		{
			return new QueryChangeDescription[0];
		}

		@Override
		public String getConnectionInformation()
		{
			return null;
		}

		@Override
		public String getDatabaseName()
		{
			return null;
		}

		@Override
		public int getRegistrationId()
		{
			return 0;
		}

		@Override
		public long getRegId()
		{
			return 0;
		}

		@Override
		public byte[] getTransactionId()
		{
			return null;
		}

		@Override
		public String getTransactionId(boolean rawBytes)
		{
			return null;
		}

		@Override
		public String toString()
		{
			return "QUERYCHANGE";
		}
	}
}
