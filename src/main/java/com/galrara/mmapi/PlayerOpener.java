/*
 * Declares the single callback through which native code reports a blocking asynchronous
 * operation's result.
 */
package com.galrara.mmapi;

interface PlayerOpener
{
    /*
     * Symbian OS native code invokes this method to notify the caller that an asynchronous method is
     * complete, and to notify the caller of the result of the blocking operation.
     */
    void notifyBlockingOperationCompletedCallBack(int result);
   
}
