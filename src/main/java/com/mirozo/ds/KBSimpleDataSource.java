package com.mirozo.ds;

import com.mirozo.ds.common.KBBaseDataSource;

import javax.sql.DataSource;

/**
 * Non-pooling data source: each getConnection opens a new physical connection.
 */
public abstract class KBSimpleDataSource extends KBBaseDataSource implements DataSource
{
}
