/*
 * Supplies a JNDI Reference naming this class, with Jdbc4ObjectFactory as factory and no factory
 * location.
 */
package com.mirozo.jdbc4;

import javax.naming.Reference;

/**
 * 此类仅提供了创建引用的方法，真正的实现请看其父类
 */
public class Jdbc4SimpleDataSource extends AbstractJdbc4SimpleDataSource
{
    public Reference createReference()
    {
        return new Reference(this.getClass().getName(), Jdbc4ObjectFactory.class.getName(), null);
    }
}
