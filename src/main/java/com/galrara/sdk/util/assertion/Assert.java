/*
 * Static precondition checks that throw the unchecked AssertionException when a reference is null
 * or non-null or a condition is false, plus fail methods that always throw. Each check has a plain
 * form and a form taking a caller message, which the exception wraps as "Assertion failed:
 * message.".
 */
package com.galrara.sdk.util.assertion;

public class Assert {
   /**
    * Asserts the passed reference is not <code>null</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param reference
    *           a reference to be tested
    */
   public static void notNull(Object reference) {
      // The fixed text is wrapped by the exception constructor, giving "Assertion failed: Null
      // reference.".
      if (reference == null)
         throw new AssertionException("Null reference");
   }

   /**
    * Asserts the passed reference is not <code>null</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param reference
    *           a reference to be tested
    * @param message
    *           the message to be included in the thrown exception
    */
   public static void notNull(Object reference, String message) {
      // A null message is not rejected; string concatenation in the exception turns it into
      // "Assertion failed: null.".
      if (reference == null)
         throw new AssertionException(message);
   }

   /**
    * Asserts the passed reference is <code>null</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param reference
    *           a reference to be tested
    */
   public static void isNull(Object reference) {
      // Any object, including an empty string or a zero-length array, counts as non-null and fails
      // here.
      if (reference != null)
         throw new AssertionException("Non-null reference");
   }

   /**
    * Asserts the passed reference is <code>null</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param reference
    *           a reference to be tested
    * @param message
    *           the message to be included in the thrown exception
    */
   public static void isNull(Object reference, String message) {
      if (reference != null)
         throw new AssertionException(message);
   }

   /**
    * Asserts the passed value is equal to <code>true</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param value
    *           a boolean value to be tested
    */
   public static void assertTrue(boolean value) {
      if (!value) {
         // The no-argument constructor yields just "Assertion failed." with no detail, so the
         // message overload is needed wherever the cause matters.
         throw new AssertionException();
      }
   }

   /**
    * Asserts the passed value is equal to <code>true</code> otherwise throws an <code>AssertionException</code>.
    *
    * @param value
    *           a boolean value to be tested
    * @param message
    *           the message to be included in the thrown exception
    */
   public static void assertTrue(boolean value, String message) {
      if (!value) {
         throw new AssertionException(message);
      }
   }

   /**
    * Abort execution throwing an <code>AssertionException</code>.
    */
   public static void fail() {
      // Declared void, so the compiler does not treat this call as ending the method; callers in
      // value-returning methods still need a return or throw after it.
      throw new AssertionException();
   }

   /**
    * Abort execution throwing an <code>AssertionException</code>.
    *
    * @param message
    *           the message to be included in the thrown exception
    */
   public static void fail(String message) {
      throw new AssertionException(message);
   }
}
