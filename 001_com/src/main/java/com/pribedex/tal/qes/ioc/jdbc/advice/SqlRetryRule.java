/*
 * Holds one retry rule for SqlRetry: an error code and optional message text to match, how many
 * attempts to make, and the bound on the random wait before each attempt.
 */
package com.pribedex.tal.qes.ioc.jdbc.advice;

public class SqlRetryRule {

   private String id;

   /**
    * SqlRetry counts attempts against this per rule; zero or less means no retry attempt.
    */
   private int numRetries;

   /**
    * SqlRetry sleeps a random time from 0 up to this many milliseconds before each attempt.
    */
   private int averageWait;

   /**
    * Compared with SQLException.getErrorCode(). The default 0 matches errors that report code 0.
    */
   private int errorNum;

   /**
    * Error text for matching.
    */
   private String errorText;


   public SqlRetryRule() {}

   /**
    * Argument order differs from field order: the wait comes before errorNum and numRetries, and
    * the text is last.
    */
   public SqlRetryRule(String id, int averageWait, int errorNum, int numRetries, String text) {
      this.id = id;
      this.numRetries = numRetries;
      this.errorNum = errorNum;
      this.averageWait = averageWait;
      this.errorText = text;
   }

   public int getNumRetries() {
      return numRetries;
   }

   public void setNumRetries(int i) {
      numRetries = i;
   }

   public void setAverageWait(int averageWait) {
      this.averageWait = averageWait;
   }

   public int getAverageWait() {
      return averageWait;
   }

   public int getErrorNum() {
      return errorNum;
   }

   public void setErrorNum(int errorNum) {
      this.errorNum = errorNum;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getErrorText() {
      return errorText;
   }

   public void setErrorText(String errorText) {
      this.errorText = errorText;
   }

   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer("SqlRetryRule id=" + id);
      buf.append(", errorNum=" + errorNum + ", numRetries=" + numRetries + ", retryWait=" + averageWait + ", errorText=" + errorText );
      return buf.toString();
   }
}
