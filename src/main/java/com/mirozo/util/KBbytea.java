/*
 * Converts binary column values between the database's text forms and Java byte arrays, and turns
 * byte arrays back into literal text. toBytes and toSYSString compare
 * connection.getDatabaseVersion() with 40100 to choose between the backslash-escaped codec (V3)
 * and the hex codec (V4), so callers only pass the connection. binaryStringToBytes packs a string
 * of '0'/'1' characters into bytes. toSYSBinaryString does the reverse for Types.BIT values and
 * can wrap the text in a literal prefix and suffix taken from KBTypeInfo. All methods are static
 * and share no state.
 */
package com.mirozo.util;

import com.mirozo.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Types;

/*
 * the bytea values version(V3/V4) of KingbaseES <=> java values
 *
 */
public class KBbytea {
    /**
     * Bits per byte; the inner loop bound in both bit-string conversions.
     */
    public static final int byteSize = 8;
    /**
     * Named values for the withPrefix argument of the toSYS* methods.
     */
    public static final boolean WITHOUT_PREFIX_SUFFIX = false;
    public static final boolean WITH_PREFIX_SUFFIX=true;
    public static final int TYPE_BIT_VARYING = -1;

    // escaped format, for database versions below 40100
    public static byte[] toBytesV3(byte[] s) throws SQLException
    {	
		byte[] l_return = null;	
        if(s==null)
       	 return null;
   		
        int slength=s.length;
        // Each escape sequence decodes to one byte, so the output is never longer than the input
        // and the input length is a safe capacity.
        byte[] buf= new byte[slength];
        int bufpos=0;
        
        for(int i=0;i<slength;i++)
        {	byte nextbyte=s[i];
        	if(nextbyte!='\\')
        	{ buf[bufpos++]=nextbyte;
        	}
	    	else
	    	{
	    		// After a backslash, a second backslash gives one literal backslash; anything else
	    		// begins three octal digits. Input that ends in a lone backslash or a short escape
	    		// makes the next read run past the array end and throw
	    		// ArrayIndexOutOfBoundsException.
	    		i++;
	    		byte secondbyte=s[i];
	    		if(secondbyte=='\\')
	    		{buf[bufpos++]='\\';
	    		}
	    		else
	    		{ i++;
	    			// Example: "\101" gives 1*64+0*8+1 = 65, which is 'A'. "\377" gives 3*64+7*8+7
	    			// = 255.
	    			int highDigits=(secondbyte-'0')*64+(s[i]-'0')*8;
	    			i++;
	    			int thebyte=highDigits+(s[i]-'0');
	    			// Values 128..255 map to signed bytes -128..-1, so 255 becomes -1.
	    			if(thebyte>127)
	    			{ thebyte-=256;
	    			}
	    			
	    			buf[bufpos++]=(byte)thebyte;
	    		}
	    	}
        }
        
        // Trims the buffer to the bytes actually decoded.
        l_return=new byte[bufpos];
        System.arraycopy(buf,0,l_return,0,bufpos);
                
        return l_return;
    }

    // hex format, for database version 40100 and later
    public static byte[] toBytesV4(byte[] p_buf) throws SQLException
    { if(p_buf==null)
      return null;
      int i;
      int slength=p_buf.length;
      byte[] buf=new byte[slength/2];

      // Odd lengths are rejected: for length 5, buf has 2 bytes and 4 != 5, so SQLException is
      // thrown.
      if(p_buf.length!=buf.length*2)
         throw new SQLException(("byte[].length in database is invalid:"+slength));

      int bufpos=0;
      // Each pass reads two characters, the high nibble here and the low one after the i++ further
      // down, and writes one byte. Characters outside a-f and A-F are taken as digit minus '0'
      // without any check.
      for(i=0;i<slength;i++)
      { buf[bufpos]=(byte)0;
        if(p_buf[i]>='a'&&p_buf[i]<='f')
           buf[bufpos]=(byte)(p_buf[i]-'a'+10);
        else
        if(p_buf[i]>='A'&&p_buf[i]<='F')
           buf[bufpos]=(byte)(p_buf[i]-'A'+10);
        else
           buf[bufpos]=(byte)(p_buf[i]-'0');
        // Example: "7f" gives 7<<4 = 112, then 112+15 = 127. "ff" gives 240, stored as -16, then
        // -16+15 = -1, which is 0xff.
        buf[bufpos]<<=4;
        i++;
        if(p_buf[i]>='a'&&p_buf[i]<='f')
           buf[bufpos]=(byte)(buf[bufpos]+p_buf[i]-'a'+10);
        else
        if(p_buf[i]>='A'&&p_buf[i]<='F')
           buf[bufpos]=(byte)(buf[bufpos]+p_buf[i]-'A'+10);
        else
           buf[bufpos]=(byte)(buf[bufpos]+p_buf[i]-'0');
        bufpos++;
      }

        // With an even length, bufpos ends equal to buf.length, so this copy is the whole buffer.
        byte[] l_return=new byte[bufpos];
        System.arraycopy(buf,0,l_return,0,bufpos);

        return l_return;
    }
    
    // for all binary types
    public static byte[] toBytes(byte[] p_buf,BaseConnection connection) throws SQLException
    { if(connection.getDatabaseVersion()>=40100)
         return toBytesV4(p_buf);
      else
         return toBytesV3(p_buf);
    }
    
    /**
     * The first output byte takes the length%8 leading characters, or a full 8 when the length is
     * a multiple of 8, so the bit string is right-aligned. Example: "1000000001" (10 chars) gives
     * slength 2 and firstByte 2; byte 0 is binary "10" = 2 and byte 1 is "00000001" = 1. An empty
     * array is returned unchanged.
     */
    public static byte[] binaryStringToBytes(byte[] p_buf,BaseConnection connection) throws SQLException
    { byte[] l_return;
      if(p_buf==null)
         return null;

      if(p_buf.length==0)
         return p_buf;

      int slength=p_buf.length/8;
      int firstByte=p_buf.length%8;
      if(firstByte!=0)
         slength++;
      else
         firstByte=8;

      l_return=new byte[slength];
      l_return[0]=0;
      for(int i=0;i<firstByte;i++)
         l_return[0]=(byte)((l_return[0]<<1)+(p_buf[i]-'0'));
      for(int i=1;i<slength;i++)
      {
         l_return[i]=0;
         for(int j=0;j<byteSize;j++)
            l_return[i]=(byte)((l_return[i]<<1)+(p_buf[firstByte+(i-1)*byteSize+j]-'0'));
      }
      
      return l_return;
    }
    
    public static String toSYSBinaryString(byte[] p_buf,int parameterType, int precision,boolean withPrefix) throws SQLException{
    	StringBuffer   l_strbuf=new StringBuffer();
    	// Only Types.BIT produces text. Any other type returns the empty string, even when p_buf
    	// is null.
    	if (parameterType == Types.BIT)
		{	
			if (p_buf==null)
				return null;
			
			if (p_buf.length==0)
				return withPrefix?(KBTypeInfo.getAllTypeInfo()[25]).getLiteralPrefix()+(KBTypeInfo.getAllTypeInfo()[25]).getLiteralSuffix():"";
		
			int add;
			
			int remove;
			// With precision -1, up to 7 leading zero bits of the first byte are dropped, and the
			// last bit is always kept. Otherwise add counts the '0' pads needed when the precision
			// exceeds the array's bits. Example: precision 20 with 2 bytes gives add 4 and remove
			// 0. Precision 10 with 2 bytes gives remove (8-2)%8 = 6.
			if(precision==-1)
			{	  add=0;
				  remove=7;
			}
			else
			{	  add=precision-p_buf.length*8;
				  
				  if(add>0)
				  	remove=0;
				  else
				  { remove=(8-precision%8)%8;
				  }
			}
			
			if(withPrefix)
				l_strbuf.append((KBTypeInfo.getAllTypeInfo()[25]).getLiteralPrefix());
			
			for(int i=0;i<add;i++)
				l_strbuf.append('0');
			int l_int=p_buf[0]&0xff;
			// skip leading zero bits of the first byte that exceed the precision
			boolean isRemove=(((l_int>>7)&1)==0&&0<remove)?true:false;
			for(int j=0;j<byteSize;j++)
			{	if(isRemove&&(((l_int>>7-j)&1)==0)&&j<remove)
				{}
				else
				{	isRemove=false;
				    l_strbuf.append((char)(((l_int>>(7-j))&1)+'0'));
				}	
			}
				
			// The remaining bytes are always written in full, most significant bit first.
			for(int i=1;i<p_buf.length;i++)
			{  
			   l_int=p_buf[i]&0xff;
				for(int j=0;j<byteSize;j++)
				    l_strbuf.append((char)(((l_int>>(7-j))&1)+'0'));
			}
			
			if(withPrefix)
				l_strbuf.append((KBTypeInfo.getAllTypeInfo()[25]).getLiteralSuffix());
			
		}
		return l_strbuf.toString();    	
    }
    
    public static String toSYSString(byte[] p_buf,BaseConnection connection, int parameterType, boolean withPrefix) throws SQLException
    {	
    	// Uses the same 40100 threshold as toBytes. parameterType and withPrefix only matter for
    	// V4.
    	if(connection.getDatabaseVersion()>=40100)
    		return toSYSStringV4(p_buf,parameterType,withPrefix);
         
        return toSYSStringV3(p_buf);
    }

    public static String toSYSStringV3(byte[] p_buf) throws SQLException
    { if(p_buf==null)
         return null;

        StringBuffer   l_strbuf=new StringBuffer();
        for(int i=0;i<p_buf.length;i++)
        { int  l_int=p_buf[i];
            if(l_int<0)
               l_int=256+l_int;
            // Printable ASCII 32..126 is copied, except that a backslash is doubled. Every other
            // byte becomes a backslash and three octal digits. Example: byte -1 becomes l_int 255,
            // giving "\377"; byte 10 gives "\012".
            if(l_int>=32&&l_int<=126)
            {	 if(p_buf[i]=='\\') 
               		l_strbuf.append("\\\\");
                else
                	l_strbuf.append((char)p_buf[i]);
            }	
            else
            { l_strbuf.append("\\");
                // The top two bits form the first octal digit, so it never exceeds 3.
                l_strbuf.append((char)(((l_int>>6)&3)+'0'));
                l_strbuf.append((char)(((l_int>>3)&7)+'0'));
                l_strbuf.append((char)((l_int&7)+'0'));
            }
        }

        return l_strbuf.toString();
    }

    public static String toSYSStringV4(byte[] p_buf,int parameterType,boolean withPrefix) throws SQLException
    { if(p_buf==null)
         return null;

        StringBuffer   l_strbuf=new StringBuffer();
        
        // The prefix comes from KBTypeInfo entry 6 for BLOB and entry 1 for any other type. The
        // suffix appended at the end is always a single quote.
        if(withPrefix)
        {	if(parameterType==Types.BLOB)
        		l_strbuf.append((KBTypeInfo.getAllTypeInfo()[6]).getLiteralPrefix());
        	else	
        		l_strbuf.append((KBTypeInfo.getAllTypeInfo()[1]).getLiteralPrefix());
        }
        
        for(int i=0;i<p_buf.length;i++)
        { int  l_int=p_buf[i]&0xff;
	         // A nibble of 10 or more would go past '9'. Adding '7' (55) instead gives 'A'..'F',
	         // for example 10+55 = 65 = 'A'. So byte -86 (0xAA) is written as "AA". The output is
	         // uppercase, and toBytesV4 reads either case.
	         if(((l_int>>4)&0x0f)+'0'>'9')
            	l_strbuf.append((char)(((l_int>>4)&0x0f)+'7'));
	         else 
		       l_strbuf.append((char)(((l_int>>4)&0x0f)+'0'));
	         
         if((l_int&0x0f)+'0'>'9')
        	l_strbuf.append((char)((l_int&0x0f)+'7'));
	     else 
		    l_strbuf.append((char)((l_int&0x0f)+'0'));
        }
        
        if(withPrefix)
        	l_strbuf.append("'");
        return l_strbuf.toString();
    }
}
