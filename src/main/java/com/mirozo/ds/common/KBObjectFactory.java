/*
 * Turns a JNDI Reference back into a data source. It loads the Reference's class name and, by
 * which driver base class that class extends, hands it to a loader that sets fields from the
 * string addresses getReference wrote. Pooling data sources are built here; the simple and
 * connection-pool kinds are left to the subclass through the abstract loaders.
 */
package com.mirozo.ds.common;

import com.mirozo.ds.KBConnectionPoolDataSource;
import com.mirozo.ds.KBPoolingDataSource;
import com.mirozo.ds.KBSimpleDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds the driver's data sources from the JNDI References that their getReference makes.
 * The JDBC version's subclass names the classes that are made.
 */
public abstract class KBObjectFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
    {
        // Anything other than a Reference, a class that cannot be loaded, or a class extending
        // none of the three bases gives null, which tells the naming manager this factory cannot
        // build it.
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Class c;
        try
        {
            c = Class.forName(ref.getClassName());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        if (KBPoolingDataSource.class.isAssignableFrom(c))
            return loadPoolingDataSource(ref);
        if (KBSimpleDataSource.class.isAssignableFrom(c))
            return loadSimpleDataSource(ref);
        if (KBConnectionPoolDataSource.class.isAssignableFrom(c))
            return loadConnectionPool(ref);
        return null;
    }

    protected abstract KBPoolingDataSource getNewPoolingDataSource();

    protected abstract Object loadSimpleDataSource(Reference ref);

    protected abstract Object loadConnectionPool(Reference ref);

    private Object loadPoolingDataSource(Reference ref)
    {
        KBPoolingDataSource ds = getNewPoolingDataSource();
        loadBaseDataSource(ds, ref);
        ds.setDataSourceName(getProperty(ref, "dataSourceName"));
        String init = getProperty(ref, "initialConnections");
        // A missing count keeps the data source's default of 0. A value that is not a number makes
        // parseInt throw NumberFormatException.
        if (init != null)
            ds.setInitialConnections(Integer.parseInt(init));
        String max = getProperty(ref, "maxConnections");
        if (max != null)
            ds.setMaxConnections(Integer.parseInt(max));
        return ds;
    }

    protected Object loadBaseDataSource(KBBaseDataSource ds, Reference ref)
    {
        // A missing serverName arrives as null, which setServerName turns into localhost. A
        // missing port keeps 0, so the URL carries no port.
        ds.setServerName(getProperty(ref, "serverName"));
        String port = getProperty(ref, "portNumber");
        if (port != null)
            ds.setPortNumber(Integer.parseInt(port));
        ds.setDatabaseName(getProperty(ref, "databaseName"));
        ds.setUser(getProperty(ref, "user"));
        ds.setPassword(getProperty(ref, "password"));
        return ds;
    }

    private static String getProperty(Reference ref, String name)
    {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }
}
