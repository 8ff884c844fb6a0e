package com.mirozo.jdbc2;

/** 
 * 说明：描述返回参数信息的类
 *
 */
public class Parameter {
	/**
	 * parValue:过程调用时参数的值，注册输出参数时（In bound Out）
	 */
	public Object parValue = new Object( );
	public boolean isregist;//是否已经注册了返回参数，注册后isRegist=true
	/**
	 * -1 means no position has been assigned yet.
	 */
	public int parLocation;					// 参数位置，包括?和命名参数，默认-1
	/**
	 * parIOType：参数所属类型，ResultSetMetaData#parameterModeOut/InOut/In/ fun/Unknown
	 */
	public int parIOType = 0; 

	public int parSQLType = 0; // 参数类型，java.sql.JDBCType中类型的数值
	public int parKDBType;
	public String parSYSTypeName = ""; // 参数所在数据类型的名称
	public int parPrecision = 0; // 参数对应列的数字精确度，如果数据类型是char or date，指该列的最大长度
	public int parScale = 0; // 参数类型对应列的小数点后digit位数
	/**
	 * Uses the parameterNoNulls, parameterNullable and parameterNullableUnknown values below.
	 */
	public int nullable = 0; // 关于参数派生值是否可以是null 的说明ResultSetMetaData 0: parameterNoNulls / 1: parameterNullable/ 2: parameterNullableUnknown 
	public String colName; // 参数名称
	public int parpos = 0; // 参数序号
	public boolean isQuestionMark = false; // ? 标识时，该标识为 true
	public static final int parameterModeIn = 1;
	public static final int parameterNoNulls = 0;
	public static final int parameterNullable = 1;
	public static final int parameterNullableUnknown = 2;

	/**
	 * A new parameter starts unregistered, with an empty name and no position.
	 */
	public Parameter( ) {
		this.colName = "";
		this.isregist = false;
		this.parLocation = -1;
	}
}
