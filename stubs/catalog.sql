-- Stand-in catalog: makes a PostgreSQL 15 database look, in its catalogs, the way
-- the driver's SQL reads the server it was written for (schema sys_catalog, sys_* views,
-- and the functions the driver calls by name). Loaded by stubs/host start.

-- == core (stand-in issue) ==

-- == metadata (DatabaseMetaData) ==

-- == large objects (Blob, Clob, fastpath) ==

-- == statements, result sets, COPY, data sources ==
