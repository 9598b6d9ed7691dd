/*
 * Runs reflection-based test cases named on the command line and prints pass totals. main passes
 * each class name to testClass, which scans that class's own declared methods for parameterless,
 * non-abstract methods whose names start with "testCase" and hands each to testMethod. testMethod
 * invokes the method, counting a thrown exception as a failure. The four counters are shared
 * across every class tested by one runner and are read by printTotalResults at the end.
 */
package com.galrara.sdk.util.testcaserunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/*
*	Generic test case runner.  
*	
* 	This is a very basic framework for asserting conditions in a mini regression framework.
*	All that is required to specify a test case is to create a test harness.  A harness is just
*	a method that conforms to the following specification:
*  	-	Non-abstract methods named testCase*() with no arguments are considered to be test cases.
*  	-	All other methods are ignored.
*
*  	A test case fails if it throws an exception.
*
*  	Each class that has non-static test cases in it must implement a public no-arguments constructor.
*/
public class CTestCaseRunner
	{
	/**
	 * Running totals that persist across all testClass calls on this runner; nothing resets them.
	 */
	protected int iNumClassesTested = 0;
	protected int iNumClassesPassed = 0;
	protected int iNumTestCasesTested = 0;
	protected int iNumTestCasesPassed = 0;
	private boolean iVerbose;
  
	/**
	 * If verbose mode on, a message for each test case executed is printed, otherwise no
	 * non-error output occurs
	 */
	public void setVerbose(boolean aVerbose)
		{
		iVerbose = aVerbose;
		}
	
	/**
	 * @return whether verbose mode is on or off
	 */
	public boolean getVerbose()
		{
		return iVerbose;
		}
	
	/**
	 *	Command line parameters:
	 *	Any string in the command line parameter array that equals "-v" or "--verbose" is 
	 *	treated as a command to switch to verbose mode.  All other strings are treated as class names and
	 *	test cases defined in these classes are executed.
	 *
	 */
  	public static void main(String[] args) 
		throws NoSuchMethodException, InvocationTargetException,
		InstantiationException, IllegalAccessException, ClassNotFoundException
  		{
		CTestCaseRunner runner = new CTestCaseRunner();
		
		// Arguments are handled in order, so a verbose flag affects only the class names that
		// follow it.
		for (int argIt = 0; argIt < args.length; argIt++ )
			{
			if( args[argIt].equals("-v") || args[argIt].equals("--verbose"))
				{
				runner.setVerbose(true);
				}
			else
				{
				// Any reflection exception, such as an unknown class name, propagates out of main,
				// and totals are then never printed.
				runner.testClass(args[argIt]); 
				}
			}
		
		runner.printTotalResults();
		}
  
  	/**
  	* Prints the pass rates of test cases and of classes.
  	*/
  	protected void printTotalResults()
  		{
  		// With nothing tested this is 0.0/0.0, which prints NaN rather than throwing; 3 passed of
  		// 4 gives 75.0.
  		double testCasePercent = ((double)iNumTestCasesPassed * 100) / 
			(double)iNumTestCasesTested ;
		System.out.println( Integer.toString(iNumTestCasesPassed) + " of " + 
			iNumTestCasesTested + " (" + testCasePercent + "%) " + 
			"test cases were successful." );
		double classPassedPercent = ((double)iNumClassesPassed * 100) / 
			(double)iNumClassesTested ;
		System.out.println( Integer.toString(iNumClassesPassed) + " of " + 
			iNumClassesTested + " (" + classPassedPercent + "%) " + 
			  "classes passed all of their test cases." );
	  	}
  
  	/**
  	* Runs all test cases declared in the named class.
  	* @return true if every test case of the class passed
  	*/
  	public boolean testClass( String aClassName )
  		throws NoSuchMethodException, InvocationTargetException,
		InstantiationException, IllegalAccessException, ClassNotFoundException
  		{
		boolean classPassed = true;
		
  		Class c = Class.forName(aClassName);
  		// getDeclaredMethods skips inherited methods, so test cases in superclasses are not run by
  		// the subclass.
  		Method[] methods = c.getDeclaredMethods();
  		
  		for(int i=0;i<methods.length;i++)	
  			{
  			String methodName = methods[i].getName();
  			if (methodName.startsWith("testCase"))
  				{
  				Class[] parameterTypes = methods[i].getParameterTypes();
  				if(parameterTypes.length == 0)
  					{
  					int modifiers = methods[i].getModifiers();
  					if(Modifier.isAbstract(modifiers))
  						{
  						continue; //abstract methods are skipped
  						}
  					else if(Modifier.isStatic(modifiers))
  						{
  						if( !testMethod(methods[i]) )
  							{
							classPassed = false;
  							}
  						}
  					else
  						{			
						// A new instance is built for each non-static test case, so cases share no
						// instance state. A missing public no-argument constructor throws here,
						// and the class is then left uncounted.
						if( !testMethod(getInstance(c), methods[i]) )
  							{
							classPassed = false;
  							}
  						}
  					} 					
  				}
  			}
		
		// The class counts as tested even when it has no test cases, and in that case it also
		// counts as passed.
		iNumClassesTested++;
		if( classPassed )
			{
			iNumClassesPassed++;
			}
		
		return classPassed;
  		}
  		
  
  	/**
  	* Creates an instance through the public no-arguments constructor.
  	*/
  	protected Object getInstance(Class aClass)
		throws NoSuchMethodException, InvocationTargetException,
		InstantiationException, IllegalAccessException {
  		// getConstructor finds only a public constructor taking no arguments.
  		Constructor constructor = aClass.getConstructor();
  		// Suppresses Java access checks, so the class itself need not be public.
  		constructor.setAccessible(true);
  		return constructor.newInstance();
  		}
  
  
  	/**
  	* Runs a static test case.
  	*/
  	protected boolean testMethod(Method aMethod) throws IllegalAccessException
  		{
  		// A null target is what Method.invoke expects for a static method.
  		return testMethod(null, aMethod);
  		}
  	
  
  	/**
  	* Runs a test case on the given object; a thrown exception counts as a failure.
  	*/
  	protected boolean testMethod(Object obj, Method method)
  	throws IllegalAccessException
  		{
  		// This lets private test cases, like the samples below, be invoked.
  		method.setAccessible(true);
  		Object[] params = new Object[0];
		
		String className = method.getDeclaringClass().getName();
		String methodName = method.getName();
		
		try
			{
			if( iVerbose )
				{
				System.out.println( "Running test case " + className + "." + methodName + "()" + "..." );
				}
			// Only exceptions thrown by the test body arrive wrapped in InvocationTargetException.
			// An IllegalAccessException escapes uncounted.
			method.invoke(obj, params);
			}
  		catch(InvocationTargetException e)
			{
			// A failure still counts as tested, so the tested count always equals passed plus
			// failed.
			iNumTestCasesTested++;
			System.out.println( "Test case " + className + "." + methodName + "()" + " failed." );
  			return false;
  			}
	  	
		iNumTestCasesTested++;
		iNumTestCasesPassed++;
  		return true;
  		}
  
  
  	/*
  	* Sample static test case.
  	*/
  	private static void testCaseStatic()
  		{	
  		}
  	
	
	/*
  	* Sample non-static test case.
  	*/
  	private void testCaseNonStatic()
  		{
	
  		}
 }
