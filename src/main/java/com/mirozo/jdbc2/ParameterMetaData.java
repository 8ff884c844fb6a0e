/*
 * Builds and answers parameter metadata for a statement, keeping one Parameter per routine
 * argument or per placeholder in parameters. For a callable procedure or escaped function call,
 * the constructor loads argument rows from the catalog, trying package columns first and then
 * procedure columns; otherwise it creates plain IN entries. getPreparedPara can replace these for
 * prepared select, insert or update text by parsing the SQL fragments for a table and its column
 * names. For routine calls, initMapPlaceholderToParameter marks which arguments are "?" and maps
 * placeholder numbers to array indexes. setParpos, setParAllocation and every per-parameter
 * accessor then work from those marks through getParIndex.
 */
package com.mirozo.jdbc2;

import com.mirozo.jdbc3.AbstractJdbc3Statement;
import com.mirozo.util.KSQLException;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Most accessors take a 1-based placeholder number, check it against parcount or the array length,
 * and reach the entry through getParIndex.
 */
public class ParameterMetaData
{

    /**
     * paracount is stored as parcount, the placeholder count, but for a procedure or escaped
     * function call the array length comes from the catalog rows, so the two counts can differ.
     */
    public ParameterMetaData(int paracount, AbstractJdbc2Statement stmt) throws SQLException
    {
        parcount = paracount;
        statement = stmt;
        if (stmt instanceof CallableStatement) {
             if (stmt.isProcedure || (stmt.isFunction && stmt.isEscape)) {
                 Vector pv = new Vector();
                // The package lookup runs only when the server reports version 60102 or later and
                // the statement has a schemaAndpackage split. A one-element split is a package
                // with no schema; two elements are schema then package.
                if(statement.connection.getDatabaseVersion()>=60102&&stmt.schemaAndpackage!=null){
                    ResultSet rs;
                    if (statement.schemaAndpackage.length == 1)
                    {
                        rs = ((AbstractJdbc2DatabaseMetaData) stmt.getConnection().getMetaData()).getPackageColumnsSV5("", null,
                                 stmt.proname, statement.schemaAndpackage[0],null,false);
                    }
                    else
                    {
                       rs = ((AbstractJdbc2DatabaseMetaData) stmt.getConnection().getMetaData()).getPackageColumnsSV5("", statement.schemaAndpackage[0],
                                stmt.proname, statement.schemaAndpackage[1],null,false);

                    }
                    // Rows are read at getProcedureColumns positions: 4 name, 5 column kind, 6
                    // data type taken as an Oid's int value, 7 type name, 8 precision, 10 scale
                    // and 12 nullable; COLUMN_DBTYPE is read by label.
                    while (rs.next()) {
                       Parameter par = new Parameter();
                       par.parIOType = rs.getShort(5);
                       par.parSQLType = ( (AbstractJdbc2ResultSet) rs).getOid(6).
                           getIntValue();
                       par.parSYSTypeName = rs.getString(7);
                       par.colName = rs.getString(4);
                       par.nullable = rs.getInt(12);
                       par.parPrecision = rs.getInt(8);
                       par.parScale = rs.getInt(10);
                       par.parKDBType = rs.getInt("COLUMN_DBTYPE");
                       pv.addElement(par);
                    }
                    rs.close();
                }
                // An empty list falls back to the procedure catalog by schname and proname,
                // whether the package query was skipped or returned no rows.
                if (pv.size() == 0) {
                    ResultSet rs = ( (AbstractJdbc2DatabaseMetaData)
                        stmt.getConnection().getMetaData()).
                        getProcedureColumns("", stmt.schname,
                                            stmt.proname, null);
                    while (rs.next()) {
                        Parameter par = new Parameter();
                        par.parIOType = rs.getShort(5);
                        par.parSQLType = ( (AbstractJdbc2ResultSet) rs).getOid(6).
                            getIntValue();
                        par.parSYSTypeName = rs.getString(7);
                        par.colName = rs.getString(4);
                        par.nullable = rs.getInt(12);
                        par.parPrecision = rs.getInt(8);
                        par.parScale = rs.getInt(10);
                        par.parKDBType = rs.getInt("COLUMN_DBTYPE");
                        pv.addElement(par);
                    }
                    rs.close();
                }
                // Catalog order is kept, so index 0 holds the first row;
                // initMapPlaceholderToParameter and setParAllocation test that entry for a RETURN
                // kind.
                int i = 0;
                parameters = new Parameter[pv.size()];
                for (; i < pv.size(); i++) {
                    parameters[i] = (Parameter) pv.elementAt(i);
                }
            }
            else {
                // Other callable statements get one IN entry per placeholder, with only the mode
                // and isregist set and no catalog type.
                parameters = new Parameter[paracount];
                for (int i = 0; i < paracount; i++) {
                    parameters[i] = new Parameter();
                    parameters[i].parIOType = DatabaseMetaData.procedureColumnIn;
                    parameters[i].isregist = false;
                }
            }
        }  else {
            // Plain IN entries for non-callable statements; getPreparedPara may later replace them
            // with catalog-typed entries.
            parameters = new Parameter[paracount];
            for (int i = 0; i < paracount; i++) {
                parameters[i] = new Parameter();
                parameters[i].parIOType = DatabaseMetaData.procedureColumnIn;
                parameters[i].isregist = false;
            }
        }
    }

    /**
     * Parses only a non-callable PreparedStatement whose SQL was split into more than one
     * fragment. The table comes from extractGeneralTableName, and one column per placeholder comes
     * from extractParaFields; each column is then looked up on its own with getColumns.
     */
    public void getPreparedPara()
    {
    	if( !(statement instanceof PreparedStatement)
    		|| statement.m_sqlFragments.length <= 1
    		|| statement instanceof CallableStatement)
    		return;

        String gTName = extractGeneralTableName(statement.m_sqlFragments);
        // A statement with no table (a delete, a select without from) keeps its parameters.
        if (gTName == null)
            return;
        GeneralTableName gName = new GeneralTableName(gTName);
        String tName = gName.getTableName();
        String sName = gName.getSchemaName();
        // The array is resized to the number of extracted fields, which need not equal parcount,
        // and a field with no matching column leaves a null entry.
        Vector pFields = extractParaFields(statement.m_sqlFragments);
        parameters = new Parameter[pFields.size()];
        // Any exception ends the lookups and is dropped, so entries from the failing field onward
        // stay null.
        try
        {
            ResultSet rs = null;
            // Only the first row of each lookup is read, at the standard getColumns positions: 4
            // COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7 COLUMN_SIZE, 9 DECIMAL_DIGITS and 11
            // NULLABLE.
            for(int i=0; i<pFields.size(); i++)
            {
                rs = statement.getConnection().getMetaData().getColumns(null, sName, tName, pFields.get(i).toString() );
                if(rs.next())
                {
                    Parameter par = new Parameter();
                    par.parIOType = DatabaseMetaData.procedureColumnIn;
                    par.parSQLType = ((AbstractJdbc2ResultSet)rs).getOid(5).getIntValue();
                    par.parSYSTypeName = rs.getString(6);
                    par.colName = rs.getString(4);
                    par.nullable = rs.getInt(11);
                    par.parPrecision = rs.getInt(7);
                    par.parScale = rs.getInt(9);
                    parameters[i] = par;
                }
                rs.close();
            }
        }
        catch(Exception e){ }
    }

    /**
     * Returns the internal array itself, so a caller that changes an entry changes this metadata.
     */
    public Parameter[] getParameter() throws SQLException
    {
        return parameters;
    }

    /**
     * This is the placeholder count given at construction, not the array length; most accessors
     * check param against it.
     */
    public int getParameterCount() throws SQLException
    {
        return parcount;
    }
    /**
     * This is the array length, which for routine calls also counts non-placeholder arguments and
     * the return entry.
     */
    public int getAllParameterCount() throws SQLException
    {
        return parameters.length;
    }

    /**
     * For a function or procedure, the 1-based placeholder number goes through
     * mapPlaceholderToParameter, so that map must have been passed in or built by
     * initMapPlaceholderToParameter. For {? = call p(1, ?)} with entries [RETURN, a, b],
     * placeholder 2 maps to index 2 and the literal is skipped. Other statements map n to n - 1.
     */
    public int getParIndex(int param) throws SQLException
    {
        if (param > getAllParameterCount())
        {
            throw new KSQLException("kingbase.call.parindex");
        }
        if (statement.isFunction || statement.isProcedure)
        {
            return mapPlaceholderToParameter[param - 1];
        }
        else
        {
            return param - 1;
        }
    }

    /**
     * Turns the stored 0-based parLocation into a 1-based position, so parLocation 2 gives 3.
     */
    public int getLocation(int parameterIndex) throws SQLException {
        int index = getParIndex(parameterIndex);
        return parameters[index].parLocation + 1;
    }

    /**
     * Numbers placeholder entries 1, 2 and so on into parpos, in array order: flags [true, false,
     * true] give parpos 1 at index 0 and 2 at index 2. It reads the isQuestionMark marks that
     * initMapPlaceholderToParameter sets.
     */
    public void setParpos(){
        int userParameterCount = 0;
        for(int i = 0 ; i < parameters.length ; i++){
            if(parameters[i].isQuestionMark){
                Parameter parameter=parameters[i];
                userParameterCount++;
                parameter.parpos=userParameterCount;
                }
        }
    }
    /**
     * Servers below 60100 number every entry consecutively, starting at 1 for a procedure whose
     * first entry is not RETURN, so [IN, OUT] gives locations 1 and 2.
     */
    public void setParAllocation(){
        int userAllocation = 0;
        if (statement.connection.getDatabaseVersion()<60100){
            if (parameters.length ==0){
                return;
            }
            if (statement.isProcedure && parameters[0].parIOType != DatabaseMetaData.procedureColumnReturn ) {
                userAllocation++;
            }
            for (int i=0;i<parameters.length;i++){
                parameters[i].parLocation=userAllocation++;
            }
            return;
        }
        // On newer servers, only non-IN placeholder entries get a location, counted from 0; IN
        // entries keep their existing parLocation.
        if (parameters.length ==0){
            return;
        }
        int i =0;
        // A placeholder return value goes after all later non-IN entries, counting them whether
        // placeholders or not. For [RETURN ?, IN ?, OUT ?, INOUT ?], RETURN gets 2, OUT gets 0 and
        // INOUT gets 1.
        if( parameters[0].parIOType==DatabaseMetaData.procedureColumnReturn && parameters[0].isQuestionMark )
        {
            int returnValueIndex = 0;
            for (int j = 1; j < parameters.length; j++) {
                if (parameters[j].parIOType != DatabaseMetaData.procedureColumnIn) {
                    returnValueIndex++;
                }
            }
            parameters[0].parLocation=returnValueIndex;
            i++;
        }
        for(;i<parameters.length;i++){
            if(parameters[i].parIOType!=DatabaseMetaData.procedureColumnIn&&parameters[i].isQuestionMark){
                parameters[i].parLocation=userAllocation++;
            }
        }
    }

    /**
     * Returns the nullable code stored from the catalog's NULLABLE column for that placeholder.
     */
    public int isNullable(int param) throws SQLException
    {
        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].nullable;
    }

    /**
     * Returns true only for the listed numeric JDBC types; CHAR, DATE and any other code give
     * false.
     */
    public boolean isSigned(int param) throws SQLException
    {

        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        switch (parameters[this.getParIndex(param)].parSQLType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                return true;

        }
        return false;
    }

    /**
     * Precision comes from PRECISION for routine entries or COLUMN_SIZE for prepared-statement
     * entries.
     */
    public int getPrecision(int param) throws SQLException
    {
        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parPrecision;
    }

    /**
     * Scale comes from SCALE for routine entries or DECIMAL_DIGITS for prepared-statement entries.
     */
    public int getScale(int param) throws SQLException
    {
        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parScale;
    }

    /**
     * Returns the java.sql.Types code read through getOid when the entry was built.
     */
    public int getParameterType(int param) throws SQLException
    {
        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parSQLType;
    }

    /**
     * Here param is a 0-based array index used as is, without the parcount check or placeholder
     * mapping.
     */
    public String getTypeNameAt(int param) throws SQLException
    {
        return parameters[param].parSYSTypeName;
    }
    /**
     * For a function, one number past parcount is accepted to cover the return entry, so parcount
     * 2 accepts param 3.
     */
    public String getTypeName(int param) throws SQLException
    {

        int count = getParameterCount();
        if (statement.isFunction)
        {
            count++;
        }
        if (param > count)
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parSYSTypeName;
    }
    /**
     * The bound is the full array length rather than parcount, but the number still goes through
     * getParIndex.
     */
    public String getParameterTypeName(int param) throws SQLException
    {
        if (param > getAllParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parSYSTypeName;
    }

    /**
     * Maps the stored Types code to a Java class name; unlisted codes such as SMALLINT, TINYINT,
     * DECIMAL and FLOAT give the empty string.
     */
    public String getParameterClassName(int param) throws SQLException
    {

        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        switch (parameters[this.getParIndex(param)].parSQLType)
        {
            case Types.ARRAY:
                return "java.sql.Array";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.BINARY:
                return "byte[]";
            case Types.BIT:
                return "java.lang.Boolean";
            case Types.CHAR:
                return "java.lang.String";
            case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.REAL:
                return "java.lang.Float";
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.JAVA_OBJECT:
                return "java.lang.Object";
            case Types.LONGVARCHAR:
                return "java.lang.String";
            case Types.VARCHAR:
                return "java.lang.String";
            case Types.STRUCT:
                return "java.sql.Struct";
            case Types.REF:
                return "java.sql.Ref";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.VARBINARY:
                return "byte[]";
            case Types.LONGVARBINARY:
                return "byte[]";
        }
        return "";
    }

    /**
     * Returns the stored kind, a DatabaseMetaData procedureColumn constant, which is
     * procedureColumnIn for plain and prepared-statement entries.
     */
    public int getParameterMode(int param) throws SQLException
    {
        if (param > getParameterCount())
        {
            throw new KSQLException("kingbase.par.colIndex");
        }
        return parameters[this.getParIndex(param)].parIOType;
    }

    /**
     * Stores the given array as is and reads no catalog; mapPlaceholderToParameter stays null
     * until initMapPlaceholderToParameter runs.
     */
    protected ParameterMetaData(int parcount, Parameter[] parameters, AbstractJdbc2Statement stmt)
    {
        this.parcount = parcount;
        this.parameters = parameters;
        this.statement = stmt;
    }

    /**
     * Same as above, but also takes a ready-made placeholder map; the Jdbc3 statement is held in
     * the Jdbc2-typed field.
     */
    public ParameterMetaData(int parcount, Parameter[] parameters, AbstractJdbc3Statement statement, int[] map)
    {
        this.parcount = parcount;
        this.parameters = parameters;
        this.statement = statement;
        this.mapPlaceholderToParameter = map;
    }


    /**
     * Entries in argument or placeholder order, set by a constructor and possibly replaced
     * wholesale by getPreparedPara.
     */
    public Parameter[] parameters;
    /**
     * The placeholder count, assigned only by the constructors in this class.
     */
    public int parcount;
    public AbstractJdbc2Statement statement;
    /**
     * Slot i holds the parameters index of placeholder i + 1, and slots past the last placeholder
     * stay 0.
     */
    public int mapPlaceholderToParameter[] = null;



    /**
     * Extract "from schema.tablename" or "update schema.tablename" or " insert into schema.tableName"
     * from sql, null is returned if no table name is found.
     */

    private String extractGeneralTableName(String[] frags) {
        String[] fragments = new String[frags.length];

        String tableName = null;
        System.arraycopy(frags, 0, fragments, 0, frags.length);
        // Only the first fragment decides the statement kind; any text not starting with select,
        // insert or update gives null.
        String firstFrag = fragments[0].toLowerCase().trim();
        if (firstFrag.startsWith("select")) {
            String frag = null;
            for (int i = 0; i < fragments.length; i++) {
                frag = fragments[i].toLowerCase().trim();
                // The first fragment containing the letters from, even inside a longer word,
                // decides. Its token after a standalone from is returned, or null, without trying
                // later fragments; select * from s.t where a = gives s.t.
                if ( frag.indexOf("from") >= 0) {
                    tableName =
                        extractToken(fragments[i], "from");
                    return tableName;

                }

            }

        } else if (firstFrag.startsWith("insert")) {
            // The name is cut from the original-case text after into, relying on lowercasing to
            // keep the length. Quotes are dropped, and a space or an unquoted ( ends the name, so
            // "My".t(a,b) values( yields My.t.
            int pos_into = firstFrag.indexOf("into");
            String subStr = fragments[0].trim().substring(pos_into + 4,
                firstFrag.length());
            if (subStr != null) {
                subStr = subStr.trim();
            }
            StringBuffer buf = new StringBuffer();
            boolean isNameBegin = false;
            boolean inQuote = false;
            for (int i = 0; i < subStr.length(); i++) {
                char ch = subStr.charAt(i);
                if (ch == ' ')
                    break;
                isNameBegin = true;
                if (ch == '"') {
                    inQuote = !inQuote;
                    continue;
                }

                if (ch == ' ' || (ch == '(' && isNameBegin && !inQuote))
                    break;
                buf.append(ch);
            }

            return buf.toString();

        } else if (firstFrag.startsWith("update")) {
            // For update, the token after the update keyword is used, so update s.t set a = gives
            // s.t.
            tableName =
                extractToken(fragments[0], "update");
            return tableName;
        }

        return tableName;

    }

    /**
     * Splits src on whitespace and returns the token after the first one equal to preToken,
     * ignoring case, or null if preToken never appears; punctuation attached to that token stays
     * in the result.
     */
    private String extractToken(String src, String preToken) {
        StringTokenizer st = new StringTokenizer(src);
        final String EMPTY_STR = "";
        final String SINGLE_SPACE = " ";
        String[] splits = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            splits[i] = st.nextToken();
            i++;
        }

        String result = null;
        for (int j = 0; j < splits.length; j++) {
            if (splits[j].equalsIgnoreCase(preToken)) {
                for (j++;
                     splits[j].equals(SINGLE_SPACE) || splits[j].equals(EMPTY_STR);
                     j++) {
                }
                result = splits[j];
                return result;

            }

        }

        return result;
    }

    /**
     * Splits a table reference at its first dot into an uppercased schema and table, so s.t gives
     * S and T. A name with no dot, or with the dot first, leaves the schema null. A name starting
     * with a double quote is kept whole, quotes included.
     */
    class GeneralTableName {
        String generalTableName;
        String tableName;
        String schemaName;

        GeneralTableName(String name) {
            this.generalTableName = name;
            if (generalTableName.startsWith("\"")) {
                this.tableName = generalTableName;
                return;
            }
            int pos = generalTableName.indexOf(".");
            if (pos > 0) {
                schemaName = generalTableName.substring(0, pos).toUpperCase();
                tableName = generalTableName.substring(pos + 1,
                    generalTableName.length()).toUpperCase();
            } else {
                tableName = generalTableName.toUpperCase();
            }

        }



        String getTableName() {
            return this.tableName;
        }

        String getSchemaName() {
            return this.schemaName;
        }


    }


    /**
     * Returns one column name per recognised placeholder, in order. For select and update, every
     * fragment containing = adds the name before its first =, so where a = gives A.
     */
    private Vector extractParaFields(String[] frags) {
        Vector result = new Vector();
        String[] fragments = new String[frags.length];
        System.arraycopy(frags, 0, fragments, 0, frags.length);
        String firstFrag = fragments[0].toLowerCase().trim();
        if (firstFrag.startsWith("select")) {
            for (int i = 0; i < fragments.length; i++) {
                if ( fragments[i].indexOf("=") >= 0) {
                    result.add(this.extractFieldName(fragments[i]).trim());
                }

            }
        } else if (firstFrag.startsWith("insert") && firstFrag.indexOf("values") >= 0) {
            boolean isAllFields = false;
            String fdFrag = frags[0].trim().substring(0,
                                              firstFrag.indexOf("values"));
            int firstP = fdFrag.indexOf("(");
            int secondP = fdFrag.indexOf(")");
            isAllFields = firstP < 0 || secondP < 0 ? true : false;

            if (isAllFields) {
                // Catalog columns are counted from 0 in result order, and a column is taken when
                // its number is a placeholder position, so positions [1, 2] pick the second and
                // third columns. A failed lookup returns the names gathered so far.
                int[] paraPos = extractParaPositions(fragments);

                String gTName = extractGeneralTableName(frags);
                GeneralTableName gName = new GeneralTableName(gTName);
                String tName = gName.getTableName();
                String sName = gName.getSchemaName();
                try {
                    ResultSet rs = statement.getConnection().getMetaData().
                        getColumns(null, sName, tName, "%");
                    int count = 0;
                    while (rs.next()) {
                        for (int i = 0; i < paraPos.length; i++) {
                            if (paraPos[i] == count) {
                                result.add(rs.getString(4));
                            }
                        }
                        count++;

                    }
                    rs.close();

                } catch (Exception e) {
                    return result;
                }

            } else {
                // The listed column names are split on commas and whitespace between the
                // parentheses.
                StringTokenizer st = new StringTokenizer(fdFrag.substring(
                    firstP + 1, secondP), ", \t\n\r\f");
                String[] fields = new String[st.countTokens()];
                int j = 0;
                while (st.hasMoreTokens()) {
                    fields[j] = st.nextToken();
                    j++;

                }

                int[] paraPos = extractParaPositions(fragments);
                String fName = null;
                for (int i = 0; i < paraPos.length; i++) {
                    // Each "?" takes the listed column at the same position; a quoted name that
                    // holds a space or a comma would shift this lookup.
                    fName = fields[paraPos[i]];
                    // Unquoted names are uppercased; a quoted name loses its first and last
                    // character and keeps its case.
                    if (!fName.startsWith("\"")) {
                        fName = fName.toUpperCase();
                    }
                    else {
                        fName = fName.trim();
                        fName = fName.substring(1, fName.length() - 1);
                    }
                    result.add(fName.trim());
                }

            }
        } else if (firstFrag.startsWith("update")) {
            // Update uses the same = rule as select, so names in both the set list and the where
            // clause count.
            for (int i = 0; i < fragments.length; i++) {
                if ( fragments[i].indexOf("=") >= 0) {
                    result.add(this.extractFieldName(fragments[i]).trim());
                }

            }

        }

        return result;
    }


    /**
     * Finds the 0-based value slot of each placeholder by counting commas outside single quotes,
     * recording a slot only when the next fragment starts with , or ). For insert into t(a,b,c)
     * values(1,?,?), the later fragments are , and ), and the values fragment holds one comma, so
     * the slots are 1 and 2.
     */
    private int[] extractParaPositions(String[] frags) {
        int[] positions = null; //return value

        String[] fragments = new String[frags.length];
        System.arraycopy(frags, 0, fragments, 0, frags.length);
        Vector vPos = new Vector();
        int i = 0;
        String frag = null;
        int commaCount = 0;
        for (; i < fragments.length; i++) {
            frag = fragments[i].toLowerCase();
            int value_pos = frag.indexOf("values");
            // Counting starts after the word values in the first fragment that holds it, then
            // moves past that fragment; with no values, no slots are found.
            if (value_pos >= 0) {
                String subF = frag.substring(value_pos + 6, frag.length());
                commaCount += calComma(subF);
                i++;
                break;
            }
        }

        for (int j = i; j < fragments.length; j++) {
            if (fragments[j].startsWith(",") || fragments[j].startsWith(")")) {
                vPos.add(new Integer(commaCount));
            }
            commaCount += calComma(fragments[j]);
        }

        positions = new int[vPos.size()];
        for (int k = 0; k < vPos.size(); k++) {
            positions[k] = Integer.parseInt(vPos.get(k).toString());
        }

        return positions;
    }

    /**
     * Each single quote toggles the quoted state, so a doubled quote toggles twice and leaves it
     * unchanged: 'a,b',c counts 1.
     */
    private int calComma(String frag) {
        int result = 0;
        boolean inQuote = false;
        for (int i = 0; i < frag.length(); i++) {
            char ch = frag.charAt(i);
            if (ch == '\'') {
                inQuote = !inQuote;
            }
            if (ch == ',' && !inQuote) {
                result++;
            }
        }
        return result;
    }

    /**
     * Only text before the first = is used, split on whitespace, so and b = gives B.
     */
    private String extractFieldName(String frag) {
        String result = null;
        String fFrag = frag;
        StringTokenizer st = new StringTokenizer(fFrag.substring(0,
            fFrag.indexOf("=")));
        String[] splits = new String[st.countTokens()];
        int j = 0;
        while (st.hasMoreTokens()) {
            splits[j] = st.nextToken();
            j++;

        }

        // The field is the last token before "=", with commas outside double quotes removed.
        result = splits[splits.length - 1];
        boolean inQuote = false;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < result.length(); i++) {
            char ch = result.charAt(i);
            if (ch == '"') {
                inQuote = !inQuote;
            }
            // A comma within a quoted name is kept, and so is the name with its quotes.
            if (ch == ',' && !inQuote) {
                continue ;
            }
            buf.append(ch);
        }
        result = buf.toString();

        // A quoted name loses its first and last character and keeps its case, so "Col" = gives
        // Col.
        if (!result.startsWith("\"")) {
            result = result.toUpperCase();
        }
        else {
            result = result.trim();
            result = result.substring(1, result.length() - 1);
        }

        return result;

    }

    /**
     * Tokenises the call text and matches tokens after the call keyword and routine name to
     * entries in order. It marks isQuestionMark and records each ? entry's index in
     * mapPlaceholderToParameter. For {? = call p(1, ?)} with [RETURN, a, b], the tokens are ?,
     * call, p, 1 and ?, so the map begins [0, 2].
     */
    public void initMapPlaceholderToParameter(String sql){
        int paramIndex = 0;
        int tokenIndex = 0;
        Vector tokens = new Vector();
        boolean beginParameter = false;
        boolean isInDoubleQuote = false;
        boolean isInSingleQuote = false;
        int startPos = 0;
        char[] sqlChars = sql.toCharArray();
        // A quote character toggles its state and starts or continues a token, and other
        // characters inside quotes are skipped, so delimiters there do not split it. A token still
        // open at the end is not added, so a closing ) or } must end the last argument.
        for (int i = 0; i < sqlChars.length; i++) {
            if (sqlChars[i] == '"') {
                isInDoubleQuote = !isInDoubleQuote ;
            } else if (sqlChars[i] == '\'') {
                isInSingleQuote = !isInSingleQuote ;
            } else if (isInSingleQuote || isInDoubleQuote) {
                continue ;
            }
            switch (sqlChars[i]) {
            case ' ':
            case '\n':
            case '\t':
            case '(':
            case ')':
            case ',':
            case ';':
            case '=':
            case '{':
            case '}':
                if (beginParameter) {
                    tokens.add(sql.substring(startPos,i))  ;
                    beginParameter = false ;
                }
                break;

            default:
                if (!beginParameter) {
                    beginParameter = true ;
                          startPos = i ;
                }

            }
        }
        int placeholderIndex = 0;
        // With no entries, the method returns and the map keeps its previous value.
        if(parameters.length > 0) {
            mapPlaceholderToParameter = new int[parameters.length];
            // A leading ? is the return placeholder, so entry 0 becomes placeholder 1. Without it,
            // a RETURN entry 0 is skipped and arguments start at entry 1.
            if( ((String)tokens.get(tokenIndex)).equalsIgnoreCase("?")){
                parameters[paramIndex++].isQuestionMark = true;
                mapPlaceholderToParameter[placeholderIndex++] = 0;
                tokenIndex ++;
            } else if (parameters[0].parIOType == DatabaseMetaData.procedureColumnReturn){
                paramIndex++;
            }
                // Skips two tokens taken to be call and the routine name; any other token count
                // before the arguments shifts every later match.
                tokenIndex += 2;

            // Each remaining token is one argument, in order; a literal argument is marked false
            // and takes no map slot.
            for (; tokenIndex < tokens.size(); tokenIndex++) {
                if (((String)tokens.get(tokenIndex)).equalsIgnoreCase("?")) {
                    parameters[paramIndex].isQuestionMark = true;
                    mapPlaceholderToParameter[placeholderIndex++] = paramIndex;
                }
                else {
                    parameters[paramIndex].isQuestionMark = false;
                }
                paramIndex++;
            }
          }
        else {
            return;
        }
    }

}
