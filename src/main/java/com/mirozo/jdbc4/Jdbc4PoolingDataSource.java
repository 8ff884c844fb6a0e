/*
 * Pooling data source whose JNDI reference names Jdbc4ObjectFactory as the factory that recreates
 * it.
 */
package com.mirozo.jdbc4;

import javax.naming.Reference;

public class Jdbc4PoolingDataSource extends AbstractJdbc4PoolingDataSource {
    @Override
    public Reference createReference()
    {
        return new Reference(getClass().getName(), Jdbc4ObjectFactory.class.getName(), null);
    }
}
