package example;

import com.galrara.midp.io.Base64;
import com.galrara.sdk.util.assertion.Assert;

/** Test cases of the example for CTestCaseRunner: one passes, one fails. */
public class ExampleTestCases
{
    public void testCaseBase64()
    {
        Assert.assertTrue( Base64.encode( "Man".getBytes(), 0, 3 ).equals( "TWFu" ) );
    }

    public void testCaseFails()
    {
        Assert.fail( "this case fails on purpose" );
    }
}
