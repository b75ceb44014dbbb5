package Quavora.NCache.Caching;

import java.util.ArrayList;

/**
 * A cached value together with the remove callbacks that its caller registered.
 */
public class CallbackEntry
{
	private Object _value;

	private ArrayList _itemRemoveListener = new ArrayList();

	public CallbackEntry(Object value, ItemRemoveCallback onItemRemoved)
	{
		_value = value;
		// The given callback is the first listener. More can be added through the returned list.
		_itemRemoveListener.add(onItemRemoved);
	}

	public Object getValue()
	{
		return _value;
	}

	public ArrayList getItemRemoveCallbackListener()
	{
		return _itemRemoveListener;
	}
}
