-- Stand-in catalog: makes a PostgreSQL 15 database look, in its catalogs, the way
-- the driver's SQL reads the server it was written for (schema sys_catalog, sys_* views,
-- and the functions the driver calls by name). Loaded by stubs/host start.

-- == core (stand-in issue) ==
CREATE SCHEMA sys_catalog;
GRANT USAGE ON SCHEMA sys_catalog TO PUBLIC;
ALTER DEFAULT PRIVILEGES IN SCHEMA sys_catalog GRANT SELECT ON TABLES TO PUBLIC;

-- sys_X over each catalog pg_X that every user may read, without pseudo-type columns, and with
-- the columns the driver reads that PostgreSQL lacks:
-- sys_attribute.attseqoid: the sequence that the column's default draws from (or its identity
-- sequence), else 0;
-- sys_proc.protype: 't' for a trigger function, else the kind (f function, p procedure,
-- a aggregate, w window); sys_proc.prostatus: 'v' (valid), as PostgreSQL checks a function
-- when it is made.
DO $$
DECLARE
    r record;
BEGIN
    FOR r IN SELECT c.relname, string_agg(quote_ident(a.attname), ', ' ORDER BY a.attnum) AS cols
        FROM pg_catalog.pg_class c
        JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0
        JOIN pg_catalog.pg_type t ON t.oid = a.atttypid AND t.typtype <> 'p'
        WHERE c.relnamespace = 'pg_catalog'::regnamespace AND c.relkind IN ('r', 'v')
            AND c.relname LIKE 'pg\_%' AND has_table_privilege('public', c.oid, 'SELECT')
        GROUP BY c.relname
    LOOP
        EXECUTE format('CREATE VIEW sys_catalog.%I AS SELECT %s%s FROM pg_catalog.%I x',
            'sys_' || substr(r.relname, 4), r.cols, CASE r.relname
            WHEN 'pg_attribute' THEN $x$, COALESCE(
                (SELECT d.refobjid FROM pg_catalog.pg_attrdef ad
                    JOIN pg_catalog.pg_depend d ON d.classid = 'pg_catalog.pg_attrdef'::regclass
                        AND d.objid = ad.oid AND d.refclassid = 'pg_catalog.pg_class'::regclass
                    JOIN pg_catalog.pg_class s ON s.oid = d.refobjid AND s.relkind = 'S'
                    WHERE ad.adrelid = x.attrelid AND ad.adnum = x.attnum LIMIT 1),
                (SELECT d.objid FROM pg_catalog.pg_depend d
                    WHERE d.classid = 'pg_catalog.pg_class'::regclass AND d.refobjid = x.attrelid
                        AND d.refobjsubid = x.attnum AND d.deptype = 'i' LIMIT 1),
                0::oid) AS attseqoid$x$
            WHEN 'pg_proc' THEN $x$, CASE WHEN x.prorettype = 'pg_catalog.trigger'::regtype
                THEN 't'::"char" ELSE x.prokind END AS protype, 'v'::"char" AS prostatus$x$
            ELSE '' END, r.relname);
    END LOOP;
END
$$;

CREATE TABLE sys_catalog.sys_component (component_name varchar(64) PRIMARY KEY, is_support boolean);
INSERT INTO sys_catalog.sys_component VALUES ('CLIENT_QUERY_CACHE', true);

CREATE FUNCTION sys_catalog.sys_encoding_to_char(integer) RETURNS name
    LANGUAGE sql STABLE STRICT AS 'SELECT pg_catalog.pg_encoding_to_char($1)';
CREATE FUNCTION sys_catalog.sys_get_expr(pg_node_tree, oid) RETURNS text
    LANGUAGE sql STABLE STRICT AS 'SELECT pg_catalog.pg_get_expr($1, $2)';
-- an interval type modifier's range and precision, e.g. DAY TO SECOND(3)
CREATE FUNCTION sys_catalog.sys_interval_type(integer) RETURNS text
    LANGUAGE sql IMMUTABLE STRICT
    AS 'SELECT upper(btrim(substr(pg_catalog.format_type(''interval''::regtype, $1), 9)))';

DO $$
BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, sys_catalog',
        current_database());
END
$$;

-- == metadata (DatabaseMetaData) ==
-- Packages (DatabaseMetaData.getPackageColumnsSV5): a package's procedures have the package's
-- OID as their namespace. PostgreSQL has no packages, so the view stands empty.
CREATE VIEW sys_catalog.sys_package AS
    SELECT 0::oid AS oid, ''::name AS pkgname, 0::oid AS pkgnamespace WHERE false;

-- == large objects (Blob, Clob, fastpath) ==
-- Functions the driver calls by name through fastpath that PostgreSQL lacks, over its large
-- objects: BLOB_DIRECTREAD(oid, length) gives the first length bytes, BLOB_LENGTH(oid) the size.
CREATE FUNCTION sys_catalog."BLOB_DIRECTREAD"(oid, int8) RETURNS bytea
    LANGUAGE sql AS 'SELECT lo_get($1, 0, $2::int4)';
CREATE FUNCTION sys_catalog."BLOB_LENGTH"(oid) RETURNS int4
    LANGUAGE sql AS 'SELECT length(lo_get($1))';
-- DBLINK_ forms, for a large object read through a database link; the stand-in has no links, so
-- they act on the local large object.
CREATE FUNCTION sys_catalog."DBLINK_BLOB_DIRECTREAD"(oid, int8) RETURNS bytea
    LANGUAGE sql AS 'SELECT sys_catalog."BLOB_DIRECTREAD"($1, $2)';
CREATE FUNCTION sys_catalog."DBLINK_BLOB_LENGTH"(oid) RETURNS int4
    LANGUAGE sql AS 'SELECT sys_catalog."BLOB_LENGTH"($1)';
CREATE FUNCTION sys_catalog."DBLINK_lo_open"(oid, int4) RETURNS int4
    LANGUAGE sql AS 'SELECT lo_open($1, $2)';
CREATE FUNCTION sys_catalog."DBLINK_lo_close"(int4) RETURNS int4
    LANGUAGE sql AS 'SELECT lo_close($1)';
CREATE FUNCTION sys_catalog."DBLINK_loread"(int4, int4) RETURNS bytea
    LANGUAGE sql AS 'SELECT loread($1, $2)';
CREATE FUNCTION sys_catalog."DBLINK_lowrite"(int4, bytea) RETURNS int4
    LANGUAGE sql AS 'SELECT lowrite($1, $2)';
CREATE FUNCTION sys_catalog."DBLINK_lo_lseek"(int4, int4, int4) RETURNS int4
    LANGUAGE sql AS 'SELECT lo_lseek($1, $2, $3)';
CREATE FUNCTION sys_catalog."DBLINK_lo_tell"(int4) RETURNS int4
    LANGUAGE sql AS 'SELECT lo_tell($1)';
CREATE FUNCTION sys_catalog."DBLINK_lo_truncate"(int4, int4) RETURNS int4
    LANGUAGE sql AS 'SELECT lo_truncate($1, $2)';


-- == statements, result sets, COPY, data sources ==
-- The driver writes a bytea value into SQL text as a hex literal X'...', which the server reads
-- as binary; PostgreSQL reads it as a bit string, so a bit string converts to bytea.
CREATE FUNCTION sys_catalog.bytea(bit varying) RETURNS bytea
    LANGUAGE sql IMMUTABLE STRICT AS 'SELECT substring(pg_catalog.varbit_send($1) from 5)';
CREATE CAST (bit AS bytea) WITH FUNCTION sys_catalog.bytea(bit varying) AS IMPLICIT;

-- == protocol 2 ==
-- A protocol-2 session's search_path (set by the front) puts this schema ahead of pg_catalog:
-- its version() starts with the version the front is given (protocol2.server_version), where
-- the driver reads the number, and goes on with the build the cluster reports.
CREATE SCHEMA protocol2;
GRANT USAGE ON SCHEMA protocol2 TO PUBLIC;
CREATE FUNCTION protocol2.version() RETURNS text
    LANGUAGE sql STABLE AS $$SELECT current_setting('protocol2.server_version')
        || substr(pg_catalog.version(), strpos(pg_catalog.version(), ' on '))$$;
