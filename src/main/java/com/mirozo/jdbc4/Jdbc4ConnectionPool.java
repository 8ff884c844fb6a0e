/*
 * Connection-pool data source whose JNDI reference names Jdbc4ObjectFactory as the factory that
 * rebuilds it.
 */
package com.mirozo.jdbc4;

import javax.naming.Reference;

public class Jdbc4ConnectionPool extends AbstractJdbc4ConnectionPool {
    @Override
    public Reference createReference()
    {
        return new Reference(getClass().getName(), Jdbc4ObjectFactory.class.getName(), null);
    }

}
