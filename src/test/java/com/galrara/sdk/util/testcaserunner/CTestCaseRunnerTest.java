/*
 * Runs CTestCaseRunner over Cases: only the two no-argument testCase methods are counted, one
 * passing, and with one failure the class counts as tested but not passed.
 */
package com.galrara.sdk.util.testcaserunner;

import static org.junit.Assert.assertEquals;

import com.galrara.sdk.util.assertion.Assert;

import org.junit.Test;

public class CTestCaseRunnerTest
{
    public static class Cases
    {
        public void testCasePasses() { Assert.assertTrue( true ); }
        public void testCaseFails() { Assert.notNull( null ); }
        /**
         * The two methods throwing here must never run; if either did, the counts asserted below
         * would change.
         */
        public void helperIsNoCase() { throw new RuntimeException(); }
        public void testCaseWithArgumentIsNoCase( int aValue ) { throw new RuntimeException(); }
    }

    @Test
    public void countsPassedAndFailedTestCasesOnly() throws Exception
    {
        CTestCaseRunner runner = new CTestCaseRunner();
        runner.testClass( Cases.class.getName() );
        assertEquals( 2, runner.iNumTestCasesTested );
        assertEquals( 1, runner.iNumTestCasesPassed );
        assertEquals( 1, runner.iNumClassesTested );
        assertEquals( 0, runner.iNumClassesPassed );
    }
}
