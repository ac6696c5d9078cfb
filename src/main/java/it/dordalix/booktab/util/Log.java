/*
 * Forwards messages to android.util.Log, but every method returns at once unless
 * BooktabApplication.FORCE_DEBUG is set. The short overloads fill in the default tag or level and
 * call the full e or d forms. Those full forms read the thread's stack trace at the given level
 * and prefix the message with that frame's line number, simple class name and method name. Each
 * extra call hop between the caller and the full form therefore changes which frame is reported.
 */
package it.dordalix.booktab.util;

import it.dordalix.booktab.BooktabApplication;

public class Log {

   private static String TAG = "BOOKTAB";
   /**
    * Tag used only by tagFiltering.
    */
   private static String TAG_SPECIFIC ="TOC";
   // se a true skippa i messaggi di offuscamento OFUSCAMENTO
   private static boolean skip_offuscamento  = true;




   public static void e(String taga) {
      e(TAG, taga);
   }
   public static void  e(String taga, String message)  {
      e(taga, message, null , 4);
   }
   /**
    * The second argument is logged as the message, under the default TAG.
    */
   public static void  e(String tag, Throwable e) {
      e(TAG, tag, e , 4);
   }

   public static void e(String tag, String message, Throwable e) {
      e(TAG, message, e , 4);
   }
   public static void  e(String tag, String message, Throwable e, int level)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      // The trace is read three times and indexed at level each time, so a stack shorter than
      // level+1 frames throws ArrayIndexOutOfBoundsException.
      String classe = Thread.currentThread().getStackTrace()[level].getClassName();
      // Keeps the text after the last dot, e.g. "it.dordalix.booktab.util.MathUtil" becomes
      // "MathUtil"; with no dot, lastIndexOf returns -1 and the whole name is kept.
      classe = classe.substring(classe.lastIndexOf(".") + 1);
      String methodo = Thread.currentThread().getStackTrace()[level].getMethodName();
      android.util.Log.e(tag, "ERROR! #" + Thread.currentThread().getStackTrace()[level].getLineNumber() + " " + classe + "." + methodo + "() : " + message, e);
   }
   public static void w(String tag, String message)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      android.util.Log.w(tag, message);
   }
   public static void w(String message)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      android.util.Log.w(TAG, message);
   }

   public static void  i(String message)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      android.util.Log.i(TAG, message);
   }
   public static void  i(String tag, String message)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      android.util.Log.i(tag, message);
   }
   public static void v(String tag, String message)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }
      android.util.Log.v(tag, message);
   }
   public static void d(String tag, String message, int level)  {

      if (!BooktabApplication.FORCE_DEBUG) {
         return;
      }

      // While skip_offuscamento is true, any message beginning with "[OFFUSCAMENTO]" is dropped
      // before the stack is read.
      if (skip_offuscamento) {
         if (message.startsWith("[OFFUSCAMENTO]")) {
            return;
         }
      }
      tag.contains(TAG);

      String classe = Thread.currentThread().getStackTrace()[level].getClassName();
      classe = classe.substring(classe.lastIndexOf(".") + 1);
      String methodo = Thread.currentThread().getStackTrace()[level].getMethodName();
      // Produces text such as "#12 Foo.bar() : message".
      android.util.Log.d(tag, "#" + Thread.currentThread().getStackTrace()[level].getLineNumber() + " " + classe + "." + methodo + "() : " + message);
   }
   public static void d(String tag, String message) {
      d(tag, message , 4);
   }
   public static void d(String message) {
      d(TAG, message , 4);
   }
   public static void d() {
      d(TAG, "NO_MESSAGE" , 4);
   }
   /**
    * Only 0, 50 and 100 log a mode name; any other value logs nothing.
    */
   public static void d(int mode) {

      switch (mode) {
         case 0:
            d("MODE_STAGE");
            break;
         case 50:
            d("MODE_TEST");
            break;
         case 100:
            d("MODE_PRODUCTION");
            break;
      }
   }

   /**
    * Calls the full d form directly, so level 4 points one frame closer to the caller than when a
    * short d overload is used.
    */
   public static void tagFiltering(String message) {
      Log.d(TAG_SPECIFIC, message, 4);
   }
}
