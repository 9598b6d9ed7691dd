/*
 * Lets a message connection work as a server, counting arrived messages and handing them out
 * through blocking receive calls or listener callbacks. Native read completions arrive through
 * readCompleteCallback, which records the queue total and the notifications owed, then wakes both
 * blocked readers and a helper thread started by the constructor. That thread calls the listener
 * once per owed notification while holding iReadOperation, so receive cannot run at the same
 * moment. Locks are taken in the order iReadOperation.getLock(), iReadOperation, then
 * iCloseOperation.getLock(); run takes the close lock only on its own, never inside the read lock.
 */
package com.galrara.javax.wireless.messaging;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.util.CompletionMonitor;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

// Server connection for all types of messaging
public abstract class MessageServerConnectionImpl
	extends MessageClientConnectionImpl
	implements Runnable 
	{
	
	private MessageListener iListener;
	private Thread iListenerExecutor;
	private CompletionMonitor iListenerExecutorOperation;
	/**
	 * Total of messages waiting on the queue as last reported by readCompleteCallback, minus each
	 * one receive has taken; guarded by iReadOperation.
	 */
	private int iMessagesOnQueue;
	/**
	 * Listener calls still owed; raised by new arrivals, reset when a listener is set, and counted
	 * down by run, all under iReadOperation.
	 */
	private int iListenerNotificationsToMake;
	private PermissionRecord iPermissionRecord;
	
	public MessageServerConnectionImpl(ConnectionSession aSession, URI aUri, int aMode) throws IOException 
		{
		super(aSession, aUri, aMode);
		// The permission record is read once here, and both receive and setMessageListener check
		// it on every call.
		iPermissionRecord = getPermissionRecord();
		iListenerExecutorOperation = new CompletionMonitor();
		// The helper thread starts at once and blocks in run until the first wakeup on
		// iListenerExecutorOperation.
		iListenerExecutor = new Thread(this);
		iListenerExecutor.start();
		}
	
	public void close() throws IOException 
		{
		super.close();
		// cause listener executor thread to exit when it is waiting
		iListenerExecutorOperation.notifyCompleted();
		}
		
	public void setMessageListener(MessageListener aListener) throws IOException 
		{
		ensureOpen();
		checkSecurity(iPermissionRecord.getReceivePerm(), null);
		synchronized (iReadOperation)
			{
			iListener = aListener;
			// Setting a null listener leaves the owed count as it is and wakes nothing, so run
			// skips delivery until a listener is set again.
			if (iListener != null)
				{
				// add as many notifications as there are unreported receive operations
				iListenerNotificationsToMake = iMessagesOnQueue;
				// awake listener executor
				iListenerExecutorOperation.notifyCompleted();
				}
			}
		}
	
	public Message receive() throws IOException, InterruptedIOException
		{
		checkSecurity(iPermissionRecord.getReceivePerm(), null);
		Message msg;
		// The outer lock keeps receivers one at a time; the inner monitor is the one
		// readCompleteCallback and run also use.
		synchronized (iReadOperation.getLock()) 
			{
			synchronized (iReadOperation) 
				{
				ensureOpen();
				// Only an empty queue makes the caller wait, and a negative completion result is
				// raised as an error by checkError.
				if (iMessagesOnQueue == 0)
					{
					iReadOperation.waitForCompletion();
					checkError(iReadOperation.getResult());
					}
				synchronized (iCloseOperation.getLock())
					{
					// The open check is repeated under the close lock because the connection may
					// have closed while this thread waited.
					ensureOpen();
					// The native retrieve must come before the remote address, timestamp and data
					// are read, since those getters describe the message just retrieved.
					int type = checkError(_retrieveMessage(iNativePeerHandle));
					iRemoteAddressReceived = (String)NativeError.checkOOM(_getRefreshedRemoteHostAddress(iNativePeerHandle));
					msg = createReceivedMessage(type);
					}
				// decrement queue size
				iMessagesOnQueue--;
				}
			}
		return msg;
		}
	
	private Message createReceivedMessage(int aMessageType) throws IOException
		{
		Message msg = null;
		long timestamp = _getTimestamp(iNativePeerHandle);
		// Type 0 gives a text message with a String payload; any other type gives a binary message
		// with a byte array payload.
		if (aMessageType == 0)
			{
			String data = (String)NativeError.checkOOM(_getData(iNativePeerHandle));
			TextMessage txtMsg = new TextMessageImpl(iRemoteAddressReceived, timestamp);
			txtMsg.setPayloadText(data);
			msg = txtMsg;
			}
		else
			{
			byte[] data = (byte[])NativeError.checkOOM(_getData(iNativePeerHandle));
			BinaryMessage binMsg = new BinaryMessageImpl(iRemoteAddressReceived, timestamp);
			binMsg.setPayloadData(data);
			msg = binMsg;
			}
		return msg;
		}
	
	private native Object _getData(int aNativeObject);
	
	private native long _getTimestamp(int aNativeObject);
	
	protected void readCompleteCallback(int aResult)
		{
		synchronized (iReadOperation)
			{
			// On a negative result the counts and listener are left untouched, but the result
			// still reaches waiting receivers below.
			if (aResult < 0) 
				{
				// read completed with error
				}
			else
				{
				// number of messages received to this point (since this read operation was initiated) is larger
				// than the previous total number of messages on the message queue
				int msgsRecvd = aResult - iMessagesOnQueue;
				// add as many new notifications as there are new messages received
				iListenerNotificationsToMake += msgsRecvd;
				// update total number of messages
				iMessagesOnQueue = aResult;
				
				// For example, with 2 queued and aResult 5, three notifications are added and the
				// queue total becomes 5 before the executor is woken.
				if (iListener != null)
					{
					// notify listener executor
					iListenerExecutorOperation.notifyCompleted();
					}
				}
			// Waking the read operation here releases any receive blocked on an empty queue.
			iReadOperation.notifyCompleted(aResult);
			}
		}
		
	public void run()
		{
		while (true)
			{ 
			// obtain the close lock before the read lock
			synchronized (iCloseOperation.getLock()) 
				{
				// Returning under the close lock stops the loop as soon as the state is 2.
				if (iState == 2)
					{
					// terminate execution of this thread
					return;
					}
				} 
			// wait for first listener notification event
			iListenerExecutorOperation.waitForCompletion();
			// The state is tested again after the wait because close() also wakes this thread.
			synchronized (iCloseOperation.getLock()) 
				{
				if (iState == 2)
					{
					// terminate execution of this thread
					return;
					}
				} 
			synchronized (iReadOperation)
				{
				// check whether a listener has been set
				if (iListener != null)
					{
					// executing under the control of the read lock ensures that
					// a receive operation cannot be executed concurrently with the processing
					// of any message notification callbacks
					while (iListenerNotificationsToMake > 0)
						{
						// Each call stands for one arrived message, and the listener may call
						// receive from within it, because this thread already holds
						// iReadOperation.
						iListener.notifyIncomingMessage(this);
						iListenerNotificationsToMake--;
						}
					}
				}
			}
		}
		
	private native int _retrieveMessage(int aNativeObject);
	
	private native String _getRefreshedRemoteHostAddress(int aNativeObject);
		
}
