/*
 * Runs a client-side Windows security handshake over a connection's stream, using three native
 * methods from the "jdbcauth" library, which is loaded when the class initializes. windowsSendAuth
 * gets a credential handle, runs the token loop in clientBuildSecurityConn, and frees the handles
 * in a finally block. The handles and contextAttributes are static, so windowsSendAuth is
 * synchronized. The loop exchanges length-prefixed tokens with the server until the native status
 * reports completion or an error.
 */
package com.mirozo.util;

import com.mirozo.core.KB_Stream;
import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.sql.SQLException;

public class WindowsAuth
{
	private static final long SEC_E_OK = 0L;
	
	private static final long SEC_I_CONTINUE_NEEDED = 590610L;
	
	private static final long SEC_I_COMPLETE_AND_CONTINUE = 590612L;
	
	private static final long SEC_I_COMPLETE_NEEDED = 590611L;
	
	private static final long ISC_REQ_STREAM = 32768L;
	
	private static final long ISC_REQ_CONFIDENTIALITY = 16L;
	
	private static final long ISC_REQ_MUTUAL_AUTH = 2L;
	
	private static final int BufferSize = 128;

	private static native long acquireWindowsAuthHandle(long[] parameters);
    private static native long initializeClientSecurityContext(int authBufferSize, byte[] authBuffer, byte[] outBuffer, long[] outChanData);
    private static native long freeWindowsAuthResource(long credHandle, long phContext);
    
    /**
     * Starts as the sum of ISC_REQ_STREAM, ISC_REQ_CONFIDENTIALITY and ISC_REQ_MUTUAL_AUTH. Each
     * native call overwrites it, and being static, the new value carries into later
     * authentications.
     */
    private static long contextAttributes = 32786L;
    
	/**
	 * The handles are static fields, shared by every connection and overwritten by each
	 * authentication; windowsSendAuth runs one authentication at a time.
	 */
	private static long credHandle;
	
	/**
	 * Set from outParameters[1] after each native call. It is passed back on every pass after the
	 * first and freed by windowsSendAuth.
	 */
	private static long phContext;
	
    static
    {
        System.loadLibrary("jdbcauth");
    }

    public static synchronized void windowsSendAuth(AbstractJdbc2Connection conn)
        throws KSQLException
    {
        long[] parameters = new long[1];
        // The native call writes the credential handle into parameters[0]. A status other than
        // SEC_E_OK ends with "kingbase.con.authfail" before any token is exchanged.
        long securityStatus = acquireWindowsAuthHandle(parameters);
        credHandle = parameters[0];
        if (securityStatus != SEC_E_OK)
            throw new KSQLException("kingbase.con.authfail");

        try
        {
            clientBuildSecurityConn(conn);
        }
        catch (KSQLException e)
        {
            throw e;
        }
        finally
        {
            // Runs whether the loop returns or throws, releasing the credential and context
            // handles.
            freeWindowsAuthResource(credHandle, phContext);
        }
    }

    private static void clientBuildSecurityConn(AbstractJdbc2Connection conn)
        throws KSQLException
    {
        // No server token is read before the first native call, so lSize stays 0 and inBuffer
        // stays null on that pass.
        boolean firstPass = true;
        KB_Stream stream = null;
        
        stream = conn.getKBStream();

        byte[] inBuffer = null;
        long securityStatus = SEC_I_CONTINUE_NEEDED;
        boolean error = false;
        
        do
        {
            // A normal return happens only here: the previous pass passed the error checks with
            // SEC_E_OK, or with SEC_I_COMPLETE_NEEDED and outParameters[5] equal to SEC_E_OK, and
            // its token has already been sent.
            if (securityStatus != SEC_I_CONTINUE_NEEDED && securityStatus != SEC_I_COMPLETE_AND_CONTINUE)
                return;
            int lSize = 0;
            if (!firstPass)
            	try
            	{
            		lSize = stream.ReceiveIntegerR(4);
                    // The 4-byte length counts itself. Example: 132 leaves 128 token bytes. A
                    // negative result means an invalid frame.
                    lSize -= 4;
                    if (lSize < 0)
                        throw new KSQLException("kingbase.con.ioerror");
                    
                    inBuffer = new byte[lSize];
                    stream.Receive(inBuffer, 0, lSize);
            	}
                catch (SQLException e)
                {
                    throw new KSQLException("kingbase.con.ioerror");
                }

            // Layout as used: [0] credential handle, [1] context handle, [2] first-pass flag in
            // and out, [3] attributes, [4] output capacity in and token size out, [5] a status
            // checked on the "complete" results.
            long[] outParameters = new long[6];
            outParameters[0] = credHandle;
            if (firstPass)
            {
                outParameters[2] = 1L;
            }
            else
            {
                outParameters[2] = 0L;
                outParameters[1] = phContext;
            }
            outParameters[3] = contextAttributes;
            outParameters[4] = BufferSize;
            
			byte[] out_buffer = new byte[BufferSize];
            securityStatus = initializeClientSecurityContext(lSize, inBuffer, out_buffer, outParameters);
            credHandle = outParameters[0];
            phContext = outParameters[1];
            error = false;
            // A flag other than 0 or 1 counts as an error.
            if(outParameters[2] == 1L)
                firstPass = true;
            else if(outParameters[2] == 0L)
                firstPass = false;
            else
                error = true;
            contextAttributes = outParameters[3];
            int outBufferSize = (int)outParameters[4];
            if (securityStatus == SEC_I_COMPLETE_NEEDED || securityStatus == SEC_I_COMPLETE_AND_CONTINUE)
            {
                if (outParameters[5] != SEC_E_OK)
                    error = true;
            }
            else
            if (securityStatus != SEC_E_OK && securityStatus != SEC_I_CONTINUE_NEEDED)
                error = true;
            // Each token is sent as its size plus 4, then the bytes, then a flush. A size of 0
            // sends nothing.
            if (outBufferSize != 0) {
                try
                {
                    stream.SendInteger(outBufferSize + 4, 4);
                    stream.Send(out_buffer, outBufferSize);
                    stream.flush();
                }
                catch (Exception e)
                {
                    throw new KSQLException("kingbase.con.ioerror");
                }
            }
        } while (!error);
        // Reached only when a pass set error. Any token produced on that pass has already been
        // sent.
        throw new KSQLException("kingbase.con.authfail");
    }

}
