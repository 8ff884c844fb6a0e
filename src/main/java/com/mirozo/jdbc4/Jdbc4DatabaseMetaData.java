/*
 * Database metadata bound to one Jdbc4Connection; all behaviour comes from the parent class.
 */
package com.mirozo.jdbc4;

import java.sql.DatabaseMetaData;

public class Jdbc4DatabaseMetaData extends AbstractJdbc4DatabaseMetaData implements DatabaseMetaData {
    public Jdbc4DatabaseMetaData(Jdbc4Connection conn) {
        super(conn);
    }
}
