/*
 * Holds an object id that is either 4 bytes (an int) or 8 bytes (a long). oid_bytes records which
 * field is live, and every accessor branches on it. The id can come from an int, from a long plus
 * a width, or from a big-endian byte array. A width other than 4 or 8 leaves both fields zero, so
 * toString returns null.
 */
package com.mirozo.util;

public class Oid
{
	private long oid64;
	private int oid32;
	private int oid_bytes;
	
	public Oid(int oid)
    {
		this.oid_bytes = 4;
        oid32 = oid;
    }

	/**
	 * A bytes value other than 4 or 8 leaves oid_bytes at 0.
	 */
	public Oid(long value,int bytes)
    {
		if (bytes == 8)
		{
			this.oid64 = value;
			this.oid_bytes = 8;
		}
		else if (bytes == 4)
		{
			this.oid32 = (int)value;
			this.oid_bytes = 4;
		}
    }
	
	public Oid(byte[] buf,int fix_len){
		this.oid_bytes = fix_len;
		transformArrayToNumber(buf);	
	}
	
	/**
	 * Reads big-endian. Negative bytes get 256 added so that sign extension does not spread into
	 * the OR; for example, {0,0,1,-1} gives 256+255 = 511. buf needs at least oid_bytes elements.
	 */
	private void transformArrayToNumber(byte[] buf){
		if(oid_bytes == 4){
			for(int i=0;i<4;i++){
				int b = buf[i];
				if(buf[i]<0)
					b = b+256;
				oid32=(oid32<<8)|b;
			}	
		}
		else if(oid_bytes == 8){
			for(int i=0;i<8;i++){
				int b = buf[i];
				if(buf[i]<0)
					b = b+256;
				oid64=(oid64<<8)|b;
			}	
		}
	}

    public String toString()
    {
    	String result =  null;
    	if(this.oid_bytes == 4)
		{
    		result = String.valueOf(this.oid32);
		}
		else if(this.oid_bytes == 8)
		{
			result = String.valueOf(this.oid64);
		}
        return result;
    }

	public boolean compareTo(int i){
		if(this.oid_bytes == 4 && i==this.oid32)
		{
			return true;
		}
		else if(this.oid_bytes == 8 && i==this.oid64)
		{
			return true;
		}
		else
			return false;
	}

	public long getLongValue()
	{
		long result = 0;
		if(this.oid_bytes == 4)
		{
			result = (long)oid32;
		}
		else if(this.oid_bytes == 8)
		{
			result = oid64;
		}
		return result;
	}
	public int getIntValue()
	{
		int result = 0;
		if(this.oid_bytes == 4)
		{
			result = oid32;
		}
		else if(this.oid_bytes == 8)
		{
			result = (int)oid64;
		}
		return result;
	}
	
	/**
	 * 8-byte ids hash on their low 32 bits. Equal ids share the same numeric value, so their
	 * hashes match.
	 */
	public int hashCode(){
		return this.getIntValue();
	}
    /**
     * Compares decimal text, so Oid(5) equals Oid(5L, 8) whatever the width.
     */
    public boolean equals(Object obj)
    {
        if ((obj instanceof Oid))
        {
        	String str1 = this.toString();
        	String str2 = ((Oid)obj).toString();
            return str1.equalsIgnoreCase(str2);
        }
        return false;
    }
    public int getOidBytes(){
    	return this.oid_bytes;
    }
    public String getSysType(){
    	if(this.oid_bytes == 4)
    		return "integer";
    	else if (this.oid_bytes == 8)
    		return "long";
    	else return null;
    }
}
