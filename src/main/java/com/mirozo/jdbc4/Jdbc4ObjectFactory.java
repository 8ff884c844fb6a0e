/*
 * JNDI object factory for the JDBC 4 data sources. Each load method creates an empty pooling,
 * connection-pool or simple data source. The inherited loadBaseDataSource then fills that data
 * source from the Reference.
 */
package com.mirozo.jdbc4;

import com.mirozo.ds.KBConnectionPoolDataSource;
import com.mirozo.ds.KBPoolingDataSource;
import com.mirozo.ds.common.KBObjectFactory;

import javax.naming.Reference;

// Object factory that creates the JDBC4 data source implementations
public class Jdbc4ObjectFactory extends KBObjectFactory {

    public KBPoolingDataSource getNewPoolingDataSource()
    {
        return new Jdbc4PoolingDataSource();
    }

    @Override
    public Object loadConnectionPool(Reference ref)
    {
        KBConnectionPoolDataSource cp = new Jdbc4ConnectionPool();
        return loadBaseDataSource(cp, ref);
    }

    @Override
    public Object loadSimpleDataSource(Reference ref)
    {
        Jdbc4SimpleDataSource ds = new Jdbc4SimpleDataSource();
        return loadBaseDataSource(ds, ref);
    }
}
