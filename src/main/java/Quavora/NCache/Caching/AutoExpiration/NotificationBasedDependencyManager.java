/*
 * Tracks database change notification listeners for cache keys and removes or resyncs cache
 * entries when the database reports a change. The manager keeps three things: active listeners,
 * silent listeners that wait for ActivateSilentListeners before they register with the database,
 * and a connection pool keyed by connection string that all listeners use. An Oracle listener
 * registers a change notification and runs its query under it. On any database event other than
 * startup, it queues a DependencyListnerInformation, and a daemon worker in AsyncOnDepenencyChange
 * drains that queue, applies each event to the cache and then removes the key's listeners. The
 * listener maps are guarded by locks on the maps themselves, and the event queue by a lock on the
 * queue with wait/pulse signalling.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Util.DbConnectionPool;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.Monitor;

import com.quavora.ncache.common.protobuf.DependencyProtocol;
import com.quavora.ncache.runtime.dependencies.CommandType;
import com.quavora.ncache.runtime.dependencies.OracleCmdParamsType;

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleStatement;
import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.DatabaseChangeListener;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.dcn.RowChangeDescription;
import oracle.jdbc.dcn.TableChangeDescription;
import oracle.jdbc.driver.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Owns the listener maps, the pooled database connections and the worker thread that turns queued
 * notifications into cache removals. Listeners reach their manager through the context's expiry
 * manager, not through a constructor argument.
 */
public class NotificationBasedDependencyManager
{

    /**
     * Maps a cache key to either one DependencyListener (from the first Add overload or
     * ActivateSilentListeners) or an ArrayList of them (from the overload with command
     * parameters). Remove and Clear wrap a single value in a list so one loop handles both shapes.
     */
    private HashMap _listeners;
    /**
     * Holds listeners created with doInitialize false, keyed by cache key. They have no database
     * registration until ActivateSilentListeners initializes them and moves them into _listeners.
     */
    private HashMap _silentListeners;
    private CacheRuntimeContext _context;
    /**
     * Connections shared by listeners, keyed by connection string. Stop on a listener removes the
     * entry for its string.
     */
    private DbConnectionPool _dbConPool;
    private HashMap _dependencyTable = new HashMap();
    /**
     * Worker whose queue receives the events of every listener that belongs to this manager.
     */
    private AsyncOnDepenencyChange _asyncDepChange;

    /**
     * Starts the worker thread at once, so events can be queued as soon as the first listener
     * registers.
     */
    public NotificationBasedDependencyManager(CacheRuntimeContext context)
    {

        _context = context;
        _listeners = new HashMap();
        _silentListeners = new HashMap();

        _dbConPool = new DbConnectionPool(_context.getNCacheLog());

        _asyncDepChange = new AsyncOnDepenencyChange(this);

        _asyncDepChange.Start();
    }

    public final AsyncOnDepenencyChange getAsyncOnDependencyChange()
    {
        return _asyncDepChange;
    }

    public final HashMap getNotifBasedDependencyListeners()
    {
        return _listeners;
    }

    public final HashMap getSilentListeners()
    {
        return _silentListeners;
    }

    /**
     * Creates a listener only for the OracleCacheDependency hint. On a client cache nothing is
     * registered and true is returned. With doInitialize, the listener registers with the database
     * before either map changes, so a failing Initialize throws and leaves both maps untouched.
     * Without it, the listener is parked in the silent map and the database is not contacted. Any
     * call that does not throw returns true.
     */
    public final boolean Add(String key, String connString, String queryString, boolean doInitialize, ExpirationHintType hintType) throws SQLException, Exception
    {
        DependencyListener listener = null;

        if (_context.IsClientCache)
        {
            return true;
        }

        switch (hintType)
        {
            case OracleCacheDependency:
                listener = new OracleDependencyListener(key, connString, queryString, _context, hintType);
                break;
            default:
                break;
        }

        if (doInitialize)
        {
            listener.Initialize();
            // An existing single listener for the key is stopped before it is replaced, which
            // unregisters its notification and drops its pooled connection.
            synchronized (_listeners)              
            {
                if (!_listeners.containsKey(listener.getCacheKey()))
                {
                    _listeners.put(listener.getCacheKey(), listener);
                }
                else
                {
                    DependencyListener depListener = _listeners.get(listener.getCacheKey()) instanceof DependencyListener ? (DependencyListener) _listeners.get(listener.getCacheKey()) : null;
                    if (depListener != null)
                    {
                        depListener.Stop();
                    }
                    _listeners.put(listener.getCacheKey(), listener);
                }

            }
        }
        else
        {
            synchronized (_silentListeners)
            {
                // A later silent Add for the same key replaces the earlier listener without Stop;
                // silent listeners hold no registration until they are activated.
                _silentListeners.put(listener.getCacheKey(), listener);
            }
        }
        return true;
    }

    /**
     * Variant for commands that have a type and parameters, such as stored procedures. Unlike the
     * other overload, it does not check for a client cache. It also keeps every initialized
     * listener for a key instead of stopping and replacing the old one.
     */
    public final boolean Add(String key, String connString, String queryString, boolean doInitialize, ExpirationHintType hintType, CommandType cmdType, LinkedHashMap cmdParams) throws SQLException, Exception
    {
        DependencyListener listener = null;

        switch (hintType)
        {
            case OracleCacheDependency:
                listener = new OracleDependencyListener(key, connString, queryString, _context, hintType, cmdType, cmdParams);
                break;
            default:
                break;
        }

        if (doInitialize)
        {
            listener.Initialize();
            synchronized (_listeners)                
            {
                if (!_listeners.containsKey(listener.getCacheKey()))
                {

                    ArrayList keyListeners = new ArrayList();
                    keyListeners.add(listener);

                    _listeners.put(listener.getCacheKey(), keyListeners);
                }
                else
                {

                    // Example: if the key already maps to one listener A, A is wrapped as [A], the
                    // new listener B is appended and [A, B] is stored. If the key already maps to
                    // a list, B is appended to that same list.
                    ArrayList keyListeners = _listeners.get(listener.getCacheKey()) instanceof ArrayList ? (ArrayList) _listeners.get(listener.getCacheKey()) : new ArrayList(Arrays.asList(_listeners.get(listener.getCacheKey())));
                    keyListeners.add(listener);
                    _listeners.put(listener.getCacheKey(), keyListeners);
                }
            }
        }
        else
        {
            synchronized (_silentListeners)
            {
                _silentListeners.put(listener.getCacheKey(), listener);
            }
        }
        return true;
    }

    /**
     * Looks only at active listeners, so a key held only in the silent map reports false.
     */
    public final boolean Contains(String key)
    {
        return _listeners.containsKey(key);
    }

    /**
     * Stops every active listener for the key, then drops the key from both the active and the
     * silent map.
     */
    public final void Remove(String key)
    {
        {
            // The value is read before the lock is taken, and a single listener is wrapped in a
            // list. For a missing key the wrap yields a one-element list holding null, which the
            // null check below skips.
            ArrayList keyListeners = _listeners.get(key) instanceof ArrayList ? (ArrayList) _listeners.get(key) : new ArrayList(Arrays.asList(_listeners.get(key)));

            synchronized (_listeners)
            {
                if (keyListeners != null)
                {
                    for (int i = 0; i < keyListeners.size(); i++)
                    {
                        Object item = keyListeners.get(i);

                        DependencyListener depListener = (DependencyListener) item;

                        if (depListener != null)
                        {
                            depListener.Stop();
                        }
                    }
                }
                _listeners.remove(key);
            }
        }
        // Silent listeners are removed without Stop because they never registered a notification.
        synchronized (_silentListeners)
        {
            DependencyListener listener = (DependencyListener) _silentListeners.get(key);

            if (listener != null)
            {
                _silentListeners.remove(key);
            }
        }
    }

    /**
     * Drops the key from both maps without calling Stop, so the listener's database registration
     * and its pooled connection stay in place.
     */
    public final void RemoveWithoutStop(String key)
    {
        synchronized (_listeners)
        {
            Object listener = _listeners.get(key);

            if (listener != null)
            {
                _listeners.remove(key);
            }
        }
        synchronized (_silentListeners)
        {
           
            DependencyListener silentListener = (DependencyListener) _silentListeners.get(key);

            if (silentListener != null)
            {
                _silentListeners.remove(key);
            }
        }
    }

    /**
     * Stops every active listener, whatever shape its map value has, then empties both maps.
     * Silent listeners are discarded without Stop.
     */
    public final void Clear()
    {
        synchronized (_listeners)
        {
            Iterator iterator = _listeners.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();

                ArrayList keyListeners = entry.getValue() instanceof ArrayList ? (ArrayList) entry.getValue() : new ArrayList(Arrays.asList(entry.getValue()));

                if (keyListeners != null)
                {
                    for (int i = 0; i < keyListeners.size(); i++)
                    {
                        Object item = keyListeners.get(i);

                        DependencyListener depListener = (DependencyListener) item;

                        if (depListener != null)
                        {
                            depListener.Stop();
                        }
                    }
                }
            }
            _listeners.clear();
        }
        _silentListeners.clear();
    }

    /**
     * Initializes each silent listener in map order and moves it into the active map, overwriting
     * any value already there without stopping it. If one Initialize throws, the loop ends and the
     * error is logged. The silent map is then not cleared, so listeners already moved also remain
     * silent entries. The nested lock on _listeners re-enters a monitor that is already held.
     */
    public final void ActivateSilentListeners()
    {
        synchronized (_listeners)
        {
            try
            {						
                Iterator iterator = _silentListeners.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    DependencyListener value = (DependencyListener) entry.getValue();

                    value.Initialize();

                    synchronized (_listeners)                          
                    {
                        _listeners.put(value.getCacheKey(), value);
                    }

                


                }
                _silentListeners.clear();
            }
            catch (Exception e)
            {
                if (_context.getNCacheLog().getIsErrorEnabled())
                {
                    _context.getNCacheLog().Error("YukonDependencyManager", "Activating silent listeners failed: " + e.toString());
                }
            }

        }

        // Logged at error level whether or not activation succeeded, with the sizes of both maps
        // after the attempt.
        if (_context.getNCacheLog().getIsErrorEnabled())
        {
            _context.getNCacheLog().Error("YukonDependencyManager", "silent Listeners Activated. Listeners: " + _listeners.size() + " SilentListeners: " + _silentListeners.size());
        }
    }
       

    /**
     * Passes straight through to the pool. Listeners call it with a null connection to obtain the
     * pooled connection for their connection string.
     */
    public final Connection AddToDbConnectionPool(String connectionString, Connection poolConnection) throws SQLException
    {
        return _dbConPool.PoolConnection(connectionString, poolConnection);
    }

    /**
     * A connection flagged invalid is removed as severed; otherwise the normal removal is used.
     */
    public final void RemoveFromDbConnectionPool(String connectionString, boolean isConnectionInvalid)
    {
        if (isConnectionInvalid)
        {
            _dbConPool.RemoveSeveredConnection(connectionString);
        }
        else
        {
            _dbConPool.RemoveConnection(connectionString);
        }
    }

    public final void RemoveFromDbConnectionPool(String connectionString)
    {
        _dbConPool.RemoveConnection(connectionString);
    }

    /**
     * Clear runs first, so each listener unregisters through a pooled connection while the pool
     * still exists. The pool is then disposed and the worker stopped; a graceful stop waits up to
     * five seconds for the worker.
     */
    public void dispose(boolean graceful)
    {
        Clear();

        if (_dbConPool != null)
        {
            _dbConPool.dispose();
        }

        if (_asyncDepChange != null)
        {
            _asyncDepChange.Stop(graceful);
        }
    }

    /**
     * Base listener that holds one cache key's connection string and query and reports events to
     * the manager's queue. Its own Initialize registers nothing and returns false; subclasses
     * override Initialize and Stop.
     */
    public static class DependencyListener implements IDisposable
    {

        protected NotificationBasedDependencyManager _notifBasedDepManager = null;
        protected CacheRuntimeContext _context;
        protected String _cacheKey;
        protected String _connString;
        protected String _queryString;
        protected ExpirationHintType _hintType = ExpirationHintType.OracleCacheDependency;
        protected ILogger _ncacheLog;

        protected final ILogger getNCacheLog()
        {
            return _ncacheLog;
        }

        public final ExpirationHintType getExpHintType()
        {
            return _hintType;
        }

        public final String getConnString()
        {
            return _connString;
        }

        public final String getQueryString()
        {
            return _queryString;
        }

        public final String getCacheKey()
        {
            return _cacheKey;
        }

        protected DependencyListener(String key, String connString, String queryString, CacheRuntimeContext context, ExpirationHintType hintType)
        {
            _cacheKey = key;
            _context = context;
            _connString = connString;
            _queryString = queryString;
            // The manager is taken from the context's expiry manager. Stop and OnDependencyChanged
            // act on whichever manager that call returns while the listener is being built.
            _notifBasedDepManager = _context.ExpiryMgr.getNotifBasedDepManager();
            _hintType = hintType;
            _ncacheLog = context.getNCacheLog();
        }

        public boolean Initialize() throws SQLException, Exception
        {
            return false;
        }

        /**
         * Removes this listener's connection string entry from the manager's pool. Subclasses call
         * this last, after they have finished with the pooled connection.
         */
        public void Stop()
        {
            _notifBasedDepManager.RemoveFromDbConnectionPool(_connString);
        }

        /**
         * Only enqueues the event, so the calling thread returns without touching the cache. The
         * pulse wakes Run if it is waiting on an empty queue, instead of leaving it asleep until
         * its 3000 ms timeout.
         */
        protected final void OnDependencyChanged(boolean changed, boolean restart, boolean error, boolean invalid)
        {
            // Queued for the background thread of AsyncOnDepenencyChange
            synchronized (_notifBasedDepManager.getAsyncOnDependencyChange().getQueue())
            {
                _notifBasedDepManager.getAsyncOnDependencyChange().getQueue().offer(new DependencyListnerInformation(_cacheKey, changed, restart, error, invalid, this));

                Monitor.pulse(_notifBasedDepManager.getAsyncOnDependencyChange().getQueue());
            }
        }

        /**
         * Delegates to Stop, so a subclass's overriding Stop also runs on dispose.
         */
        @Override
        public final void dispose()
        {
            Stop();
        }

    }

    /**
     * One queued event: the cache key, the listener that raised it and four flags. Run treats
     * changed, restart and error the same way, as reasons to remove or resync the item, and
     * handles invalid on a separate removal path.
     */
    public static class DependencyListnerInformation
    {
        private DependencyListener _listner;
        private String _cacheKey;
        private boolean _change;
        private boolean _restart;
        private boolean _error;
        private boolean _invalid;
        /**
         * The constructor does not set this field, so it stays null unless the setter is called.
         */
        private NotificationBasedDependencyManager _notifBasedDepManager;

        public DependencyListnerInformation(String cacheKey, boolean change, boolean restart, boolean error, boolean invalid, DependencyListener listener)
        {
            _cacheKey = cacheKey;
            _change = change;
            _restart = restart;
            _invalid = invalid;
            _error = error;
            _listner = listener;
        }

        public final DependencyListener getListner()
        {
            return _listner;
        }

        public final void setListner(DependencyListener value)
        {
            _listner = value;
        }

        public final String getCacheKey()
        {
            return _cacheKey;
        }

        public final void setCacheKey(String value)
        {
            _cacheKey = value;
        }

        public final boolean getisChanged()
        {
            return _change;
        }

        public final void setisChanged(boolean value)
        {
            _change = value;
        }

        public final boolean getisRestart()
        {
            return _restart;
        }

        public final void setisRestart(boolean value)
        {
            _restart = value;
        }

        public final boolean getisError()
        {
            return _error;
        }

        public final void setisError(boolean value)
        {
            _error = value;
        }

        public final boolean getisInvalid()
        {
            return _invalid;
        }

        public final void setisInvalid(boolean value)
        {
            _invalid = value;
        }

        public final NotificationBasedDependencyManager getNotifBasedDepManager()
        {
            return _notifBasedDepManager;
        }

        public final void setNotifBasedDepManager(NotificationBasedDependencyManager value)
        {
            _notifBasedDepManager = value;
        }
    }

    /**
     * Single background consumer of listener events. Producers add to the queue and pulse it while
     * holding its lock. Run waits on the same monitor, takes one item at a time and applies it to
     * the cache outside the lock.
     */
    public static class AsyncOnDepenencyChange
    {
        /**
         * Starts as true so the first Start creates the thread; Stop sets it back to true, which
         * ends the loop in Run.
         */
        private boolean _isThreadStopped = true;
        private Thread _dependencyChangeThread;
        /**
         * Set when more than 100 events are waiting, and cleared when the queue next drains.
         */
        private boolean _trimToSize = false;
        private NotificationBasedDependencyManager _notificationManager;

        public AsyncOnDepenencyChange(NotificationBasedDependencyManager notif)
        {
            _notificationManager = notif;
        }

        /**
         * Created by Start, so getQueue returns null until Start has run. Every access to the
         * queue locks on the list itself.
         */
        private LinkedList _queue;

        public final LinkedList getQueue()
        {
            return _queue;
        }

        /**
         * Does nothing while the thread is running. Each start creates a fresh queue, so events
         * left over from an earlier run are discarded. The thread is a daemon and does not keep
         * the JVM alive.
         */
        public final void Start()
        {
            if (_isThreadStopped)
            {

                  _queue = new LinkedList();
                  _isThreadStopped = false;
                  _dependencyChangeThread = (new Thread(new Runnable()    
                  {
                      @Override
                      public void run()
                      {
                          Run();
                      }
                  }));
                _dependencyChangeThread.setName("AsyncOnDepenencyChange.Run");
                _dependencyChangeThread.setDaemon(true);
                _dependencyChangeThread.start();
            }
        }

        /**
         * Sets the stop flag, discards queued events and pulses the queue so a waiting Run wakes
         * and sees the flag. A graceful stop waits up to 5000 ms for the thread to end and then
         * forces it; otherwise the thread is forced at once. Errors from forcing are ignored, and
         * an interrupt while joining is logged and ends Stop.
         */
        public final void Stop(boolean gracefulStop)
        {
            _isThreadStopped = true;
            if (_dependencyChangeThread != null && _dependencyChangeThread.isAlive())
            {
                synchronized (getQueue())
                 {
                    _queue.clear();
                    Monitor.pulse(getQueue());
                }
                if (gracefulStop)
                {
                    try
                    {
                        _dependencyChangeThread.join(5000);
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.getLogger(NotificationBasedDependencyManager.class.getName()).log(Level.SEVERE, null, ex);
                        return;
                    }
                    try
                    {
                        if (_dependencyChangeThread.isAlive())
                        {
                            _dependencyChangeThread.stop();
                            _dependencyChangeThread.interrupt();
                        }

                    }
                    catch (Exception ignored)
                    {
                    }
                }
                else    
                {
                    try
                    {
                        if (_dependencyChangeThread.isAlive())
                        {
                            _dependencyChangeThread.stop();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }

            }

        }

        /**
         * Loops until the stop flag is set or the thread is interrupted. Each pass waits at most
         * 3000 ms for an event, so a stop request is noticed within that time even without a
         * pulse. An interrupt during the wait is logged and ends the loop.
         */
        private void Run()
        {
            while (!_isThreadStopped && !Thread.currentThread().isInterrupted())
            {
                synchronized (getQueue())
                 {
                    if (getQueue().isEmpty())
                    {
                        try
                        {
                            Monitor.wait(getQueue(), 3000);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(NotificationBasedDependencyManager.class.getName()).log(Level.SEVERE, null, ex);
                            break;
                        }
                    }

                    // The queue is still empty after a timeout or a pulse from Stop, so a new pass
                    // starts and the loop condition is checked again.
                    if (getQueue().isEmpty())
                    {
                        if (_trimToSize)
                        {
                            _trimToSize = false;
                        }
                        continue;
                    }

                    // Only the trim flag changes here; the event itself is taken in the next
                    // locked block.
                    if (getQueue().size() > 100)     
                    {
                        _trimToSize = true;
                    }
                }

                // The item is taken under a second lock. Stop can clear the queue between the two
                // locked blocks, so a null poll simply starts a new pass.
                DependencyListnerInformation instance = null;

                synchronized (getQueue())
                { 
                    instance = (DependencyListnerInformation) getQueue().poll();

                    if (instance == null)
                    {
                        continue;
                    }
                }

                try
                {
                    {
                        {
                            {
                                // For changed, restart and error events, the item is resynced if
                                // its expiration hint asks for that and a data source manager
                                // exists; otherwise it is removed. In both cases the key's
                                // listeners are removed afterwards, so its notification is
                                // unregistered.
                                if (instance.getisChanged() || instance.getisRestart() || instance.getisError())
                                {
                                    if (_notificationManager._context.getCacheImpl() != null)
                                    {
                                        // The entry is read to get its expiration hint and, for a
                                        // resync, its group, query and resync provider
                                        // information.
                                        CacheEntry entry = _notificationManager._context.getCacheImpl().Get(instance.getCacheKey(), new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));

                                        ExpirationHint eh = null;

                                        if (entry != null)
                                        {
                                            eh = entry.getExpirationHint();
                                        }

                                        if (eh != null && eh.getNeedsReSync() && _notificationManager._context.getDsMgr() != null)
                                        {
                                            _notificationManager._context.getDsMgr().ResyncCacheItemAsync(instance.getCacheKey(), eh, null, entry.getGroupInfo(), entry.getQueryInfo(), entry.getResyncProviderName());
                                        }
                                        else
                                        {
                                            if (instance.getisRestart())
                                            {
                                                _notificationManager._context.getNCacheLog().Info("Database Service reset/shutdown");
                                            }

                                            _notificationManager._context.getNCacheLog().Info("DependencyListener.OnDependencyChanged", String.format("Removing %1$s ", instance.getCacheKey()));

                                            // Removal ignores any lock on the item and uses reason
                                            // DependencyChanged. Cascading dependencies are
                                            // removed only when an entry was actually removed.
                                            CacheEntry ent = _notificationManager._context.getCacheImpl().Remove(instance.getCacheKey(), ItemRemoveReason.DependencyChanged, true, null, 0, LockAccessType.IGNORE_LOCK, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));

                                            if (ent != null)
                                            {
                                                _notificationManager._context.getCacheImpl().RemoveCascadingDependencies(instance.getCacheKey(), ent, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
                                            }
                                        }

                                        // Remove stops each active listener for the key, which
                                        // unregisters its database notification, and also drops
                                        // any silent listener.
                                        synchronized (_notificationManager._context.ExpiryMgr.getNotifBasedDepManager().getNotifBasedDependencyListeners())
                                        {
                                            _notificationManager._context.ExpiryMgr.getNotifBasedDepManager().Remove(instance.getCacheKey());
                                        }
                                    }
                                }
                                else if (instance.getisInvalid())
                                {
                                    // Invalid events remove the item with reason
                                    // DependencyInvalid, along with its cascade. If the removed
                                    // value carries item-remove callback listeners, the custom
                                    // remove callback is notified with the same reason. The key's
                                    // listeners are then removed.
                                    if (_notificationManager._context.getCacheImpl() != null)
                                    {
                                        // The fetched entry is not kept; the entry returned by the
                                        // removal below is the one used for callbacks.
                                        _notificationManager._context.getCacheImpl().Get(instance.getCacheKey(), new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));

                                        _notificationManager._context.getNCacheLog().Error("DependencyListener.OnDependencyChanged", String.format("Removing %1$s because SQLDependency cannot be registered SqlNotificationEventArgs.Info is returned with Invalid status", instance.getCacheKey()));

                                        CacheEntry ent = _notificationManager._context.getCacheImpl().Remove(instance.getCacheKey(), ItemRemoveReason.DependencyInvalid, true, null, 0, LockAccessType.IGNORE_LOCK, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));

                                        if (ent != null)
                                        {
                                            _notificationManager._context.getCacheImpl().RemoveCascadingDependencies(instance.getCacheKey(), ent, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
                                        }

                                        if (ent != null)
                                        {
                                            Object tmpObj = ent.getValue();
                                            CallbackEntry cbEntry = tmpObj instanceof CallbackEntry ? (CallbackEntry) tmpObj : null;
                                            if (cbEntry != null && cbEntry.getItemRemoveCallbackListener() != null && cbEntry.getItemRemoveCallbackListener().size() > 0)
                                            {
                                                _notificationManager._context.getCacheInternal().NotifyCustomRemoveCallback(instance.getCacheKey(), cbEntry, ItemRemoveReason.DependencyInvalid, true, null, null);
                                            }
                                        }

                                        synchronized (_notificationManager._context.ExpiryMgr.getNotifBasedDepManager().getNotifBasedDependencyListeners())
                                        {
                                            _notificationManager._context.ExpiryMgr.getNotifBasedDepManager().Remove(instance.getCacheKey());
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception exception)
                {



                    // A failure for one event is logged, and the loop continues with the next
                    // event.
                    _notificationManager._context.getNCacheLog().Error("DependencyListener.OnDependencyChanged", exception.toString());
                }

            }



        }
    }

    /**
     * Listener for Oracle database change notification. Initialize registers a notification on the
     * pooled connection and runs the query under it. The driver then calls
     * onDatabaseChangeNotification, which maps the event type to the flags queued for the worker.
     * Stop unregisters the notification before the base class drops the pooled connection.
     */
    private static final class OracleDependencyListener extends DependencyListener implements DatabaseChangeListener
    {

        private DependencyProtocol.OracleDependency _oracleDep = null;
        /**
         * Row ids that Contains matches against a change event; RegisterNotification and Stop
         * clear it.
         */
        private ArrayList _rowids = new ArrayList(1);
        /**
         * Parameters keyed by parameter name, each value an OracleCommandParams. Only the
         * constructor that takes a command type sets this field.
         */
        private Map _cmdParams;
        private CommandType _cmdType;
        /**
         * Registration created by Initialize and unregistered by Stop. It stays null until
         * Initialize reaches registerDatabaseChangeNotification.
         */
        private DatabaseChangeRegistration dcr;

        /**
         * _cmdType stays null here, so createStatement makes a plain statement.
         */
        public OracleDependencyListener(String key, String connString, String queryString, CacheRuntimeContext context, ExpirationHintType hintType)
        {
            super(key, connString, queryString, context, hintType);

        }

        public OracleDependencyListener(String key, String connString, String queryString, CacheRuntimeContext context, ExpirationHintType hintType, CommandType cmdType, LinkedHashMap cmdParams)
        {
            super(key, connString, queryString, context, hintType);
            _cmdParams = cmdParams;
            _cmdType = cmdType;
        }

        /**
         * Registers a database change notification on the pooled connection for this connection
         * string. It then runs the query under that registration so the database tracks its
         * results. Returns true only when the query ran. Any failure before a statement exists is
         * rethrown as SQLException, after a registration already made is undone by Stop.
         */
        @Override
        public boolean Initialize() throws SQLException, Exception
        {
            Statement statement = null;
            Connection connection = null;
            Connection conn = null;

            try
            {
                // conn is null, so the pool supplies the connection it keeps for this connection
                // string.
                connection = _notifBasedDepManager.AddToDbConnectionPool(this._connString, conn);

                // DCN_NOTIFY_ROWIDS asks the driver to include changed row ids in events.
                // DCN_QUERY_CHANGE_NOTIFICATION asks for query-result granularity rather than
                // whole-table changes.
                Properties props = new Properties();
                props.setProperty("DCN_NOTIFY_ROWIDS", "true");
                props.setProperty("DCN_QUERY_CHANGE_NOTIFICATION", "true");

                // The cast requires the pooled connection to come from the Oracle driver. The
                // listener is attached before any query runs, so events reach
                // onDatabaseChangeNotification.
                dcr = ((OracleConnection) connection).registerDatabaseChangeNotification(props);
                dcr.addListener(this);

                statement = createStatement(connection);

            } catch (Exception ex)
            {
                // A registration made before the failure is undone; Stop unregisters it and drops
                // the pooled connection.
                if (dcr != null)
                {
                    Stop();
                }
                throw new SQLException(ex);
            }

            if (statement != null)
            {
                try
                {
                    RegisterNotification(statement);
                    return true;

                } catch (SQLException sqlex)
                {
                    throw sqlex;
                } catch (Exception ex)
                {
                    // On a non-SQL failure while running the query, the error is logged and the
                    // connection is closed and removed from the pool as severed. A fresh pooled
                    // connection is then fetched, and the statement and that new connection are
                    // closed, giving false instead of an exception.
                    try
                    {
                        getNCacheLog().Error("NotificationBasedDependencyManager.OracleDependencyListener: " + ex.toString());
                        connection.close();
                        super._notifBasedDepManager.RemoveFromDbConnectionPool(super._connString, true);
                        connection = super._notifBasedDepManager.AddToDbConnectionPool(super._connString, conn);
                        if (statement != null)
                        {
                            try
                            {
                                statement.close();
                                connection.close();
                                return false;
                            } catch (Exception e)
                            {
                                // If closing fails, the pool entry is removed normally and the
                                // error is rethrown.
                                _notifBasedDepManager.RemoveFromDbConnectionPool(super._connString);
                                connection.close();
                                throw e;
                            }
                        }
                        return false;

                    } catch (SQLException sqlex)
                    {
                        Logger.getLogger(NotificationBasedDependencyManager.class.getName()).log(Level.SEVERE, null, sqlex);
                        throw sqlex;
                    }

                }

            }
            return false;
        }

        /**
         * Builds a callable statement for stored procedures with one placeholder per parameter.
         * Any other command type, including none, gets a plain statement whose query is supplied
         * at execution. Example: with three parameters the loop yields "(?,?,?)" and the call text
         * is "{call " plus the query plus "(?,?,?)}"; with none it is "()".
         */
        private Statement createStatement(Connection connection) throws SQLException
        {
            if (_cmdType == CommandType.StoredProcedure)
            {
                String arg = "(";
                for (int i = 1; i <= this._cmdParams.size(); i++)
                {
                    arg += "?";
                    if (this._cmdParams.size() > i)
                    {
                        arg += ",";
                    }
                }
                arg += ")";
                String sp = "{call " + super._queryString + arg + "}";

                CallableStatement statement = connection.prepareCall(sp);
                if (this._cmdParams != null && this._cmdParams.size() > 0)
                {
                    Iterator iterator = this._cmdParams.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        OracleCommandParams param = (OracleCommandParams) entry.getValue();

                        // Direction 0 binds an input value by name, and direction 1 registers an
                        // output parameter with the type's numeric code. Any other direction
                        // leaves the parameter unbound.
                        switch (param.getDirection())
                        {
                            case 0:
                                statement.setObject(entry.getKey().toString(), param.getValue());
                                break;
                            case 1:
                                statement.registerOutParameter(entry.getKey().toString(), param.getType().getValue());
                                break;
                            default:
                                break;
                        }
                    }
                }
                return statement;
            }

            return connection.createStatement();
        }

        /**
         * Attaching the registration to the statement before it executes ties this query's results
         * to the notification. A plain query's rows are read through and discarded. The statement
         * is closed at the end, so each call needs a new one.
         */
        private void RegisterNotification(Statement oracleCmd) throws SQLException
        {
            ResultSet reader = null;
            try
            {
                ((OracleStatement) oracleCmd).setDatabaseChangeRegistration(this.dcr);

                // A callable statement runs its prepared call, and a plain statement runs the
                // listener's query text. An IndexOutOfBoundsException from execution is ignored
                // and counts as success. An SQLException is logged and rethrown.
                try
                {
                    if (oracleCmd instanceof CallableStatement)
                    {
                        ((CallableStatement) oracleCmd).executeQuery();
                    }
                    else
                    {
                        reader = oracleCmd.executeQuery(super._queryString);
                        _rowids.clear();
                        while (reader.next())
                        {
                        }
                    }
                } catch (IndexOutOfBoundsException ignored)
                {
                } catch (SQLException e)
                {
                    getNCacheLog().Error(e.getMessage());
                    throw e;
                }

            } finally
            {
                // The reader and the statement are closed on every path, including after an error.
                if (reader != null)
                {
                    reader.close();
                }
                if (oracleCmd != null)
                {
                    oracleCmd.close();
                }

            }
        }

        /**
         * Binds one named input with the setter that matches the Oracle parameter type; unlisted
         * types are read as a character stream. Any failure, such as a value of the wrong class,
         * is logged at trace level and swallowed, leaving the parameter unbound.
         */
        private void registerInputParameter(String parameterName, OracleCmdParamsType type, Object valObject, CallableStatement stat)
        {
            try
            {

                switch (type)
                {
                    case BFile:
                        stat.setBinaryStream(parameterName, (InputStream) valObject);
                        break;
                    case Blob:
                        stat.setBlob(parameterName, (BLOB) valObject);
                        break;
                    case Byte:
                        stat.setByte(parameterName, ((Byte) valObject).byteValue());
                        break;
                    case Char:
                        stat.setCharacterStream(parameterName, (Reader) valObject);
                        break;
                    case Clob:
                        stat.setClob(parameterName, (CLOB) valObject);
                        break;
                    case Date:
                        stat.setDate(parameterName, (Date) valObject);
                        break;
                    // Decimal values are expected to arrive as Float.
                    case Decimal:
                        stat.setFloat(parameterName, ((Float) valObject).floatValue());
                        break;
                    case Double:
                        stat.setDouble(parameterName, ((Double) valObject).doubleValue());
                        break;
                    // All three integer widths go through Integer.parseInt on the value's text. An
                    // Int64 such as 3000000000 therefore throws NumberFormatException, which is
                    // only traced.
                    case Int16:
                        stat.setInt(parameterName, Integer.parseInt(valObject.toString()));
                        break;
                    case Int32:
                        stat.setInt(parameterName, Integer.parseInt(valObject.toString()));
                        break;
                    case Int64:
                        stat.setInt(parameterName, Integer.parseInt(valObject.toString()));
                        break;

                    case IntervalDS:
                        stat.setObject(parameterName, valObject);
                        break;
                    case IntervalYM:
                        stat.setObject(parameterName, valObject);
                        break;
                    case Long:
                        stat.setLong(parameterName, ((Long) valObject).longValue());
                        break;
                    case LongRaw:
                        stat.setObject(parameterName, valObject);
                        break;
                    case NChar:
                        stat.setNCharacterStream(parameterName, (Reader) valObject);
                        break;
                    case NClob:
                        stat.setNClob(parameterName, (NClob) valObject);
                        break;
                    case NVarchar2:
                        stat.setObject(parameterName, valObject);
                        break;
                    case Raw:
                        stat.setObject(parameterName, valObject);
                        break;
                    // A ref cursor sets the statement's cursor name from the value's text instead
                    // of binding a parameter.
                    case RefCursor:
                        stat.setCursorName(valObject.toString());
                        break;
                    case Single:
                        stat.setFloat(parameterName, ((Float) valObject).floatValue());
                        break;
                    case TimeStamp:
                        stat.setTimestamp(parameterName, (Timestamp) valObject);
                        break;
                    case TimeStampLTZ:
                        stat.setTimestamp(parameterName, (Timestamp) valObject);
                        break;
                    case TimeStampTZ:
                        stat.setTimestamp(parameterName, (Timestamp) valObject);
                        break;
                    case Varchar2:
                        stat.setObject(parameterName, valObject);
                        break;
                    case XmlType:
                        stat.setSQLXML(parameterName, (SQLXML) valObject);
                        break;
                    default:
                        stat.setCharacterStream(parameterName, (Reader) valObject);
                        break;
                }
            } catch (Exception e)
            {
                getNCacheLog().DevTrace(e.getMessage());
            }

        }

        /**
         * Returns true as soon as any changed row, in any table of the event, has a row id held in
         * _rowids. An event with no tables or no rows gives false.
         */
        private boolean Contains(TableChangeDescription[] tblChange)
        {
            for (TableChangeDescription table : tblChange)
            {
                RowChangeDescription[] rowChangeDesc = table.getRowChangeDescription();

                for (RowChangeDescription row : rowChangeDesc)
                {
                    if (_rowids.contains(row.getRowid().stringValue()))
                    {
                        return true;
                    }
                }
            }

            return false;

        }



        /**
         * The notification is unregistered through the pooled connection before super.Stop removes
         * that connection from the pool. The finally block makes sure the pool removal happens
         * even when unregistering fails. An UnsupportedOperationException is ignored, and other
         * errors are logged.
         */
        @Override
        public void Stop()
        {
            try
            {
                OracleConnection connection = (OracleConnection) super._notifBasedDepManager._dbConPool.GetConnection(super._connString);
                if (connection != null)
                {
                    connection.unregisterDatabaseChangeNotification(dcr);
                }
                this._rowids.clear();

            }
            catch (UnsupportedOperationException uct)
            {

            }
            catch (Exception exc)
            {
                getNCacheLog().Error("NotificationBasedDependencyManager.OracleDependencyListener", exc.toString());
            }
            finally
            {
                super.Stop();
            }
        }

        /**
         * Hashes only the cache key. Equal listeners share a key, so this agrees with equals.
         */
        @Override
        public int hashCode()
    {
        return super._cacheKey.hashCode();
    }

    /**
     * Equal only to another Oracle listener with the same cache key, connection string and query.
     * The command type and parameters are not compared.
     */
    @Override
        public boolean equals(Object obj)
    {
        if (obj instanceof OracleDependencyListener)
        {
            boolean key = (super._cacheKey.equals(((OracleDependencyListener) obj)._cacheKey));
            boolean conn = (super._connString.equals(((OracleDependencyListener) obj)._connString));
            boolean query = (super._queryString.equals(((OracleDependencyListener) obj)._queryString));

            if (key && conn && query)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * STARTUP events are ignored. QUERYCHANGE or OBJCHANGE sets changed, SHUTDOWN sets restart and
     * DEREG sets error, while invalid is always false. Any other event type is queued with all
     * flags false, and Run then does nothing with it.
     */
    public void onDatabaseChangeNotification(DatabaseChangeEvent dce)    

    {
        if (dce.getEventType() != DatabaseChangeEvent.EventType.STARTUP)        

            super.OnDependencyChanged((dce.getEventType() == DatabaseChangeEvent.EventType.QUERYCHANGE || dce.getEventType() == DatabaseChangeEvent.EventType.OBJCHANGE), (dce.getEventType() == DatabaseChangeEvent.EventType.SHUTDOWN), (dce.getEventType() == DatabaseChangeEvent.EventType.DEREG) , false);

    }

    }

}
